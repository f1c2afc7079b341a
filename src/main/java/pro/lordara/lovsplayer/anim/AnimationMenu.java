/*
 * Orders catalogue action IDs for the animation menu and computes the list viewport and the scroll
 * position. Paired entries are listed with featured ones first, other categories that list files
 * keep catalogue order, and scroll values are clamped so that a full page stays visible.
 */
package pro.lordara.lovsplayer.anim;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/** Shared catalogue ordering and bounded viewport policy for the animation menu. */
public final class AnimationMenu {
    public static final int ROWS = 10;

    /** Returns only actions present in the supplied catalogue for the given category. */
    public static List<Integer> actions(
            AnimationCategory category, List<AnimationBundle> entries) {
        // Categories that do not list files never show entries.
        if (!category.listsFiles()) return List.of();
        List<AnimationBundle> selected = entries.stream()
                .filter(entry -> entry.category() == category).toList();
        return category == AnimationCategory.PAIRED
                ? actions(selected)
                : selected.stream().map(AnimationBundle::action).toList();
    }

    /** Featured order comes first, then the remaining paired entries; only supplied entries are shown. */
    public static List<Integer> actions(List<AnimationBundle> entries) {
        // Non-paired entries are dropped even when this overload is called directly.
        entries = entries.stream()
                .filter(entry -> entry.category() == AnimationCategory.PAIRED).toList();
        HashSet<Integer> available = new HashSet<>();
        for (AnimationBundle entry : entries) available.add(entry.action());
        // A LinkedHashSet keeps first insertion order and ignores repeats, so a featured ID met
        // again in entries keeps its featured slot.
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        for (AnimationBundle entry : FeaturedAnimations.all()) {
            if (available.contains(entry.action())) result.add(entry.action());
        }
        for (AnimationBundle entry : entries) result.add(entry.action());
        return List.copyOf(result);
    }

    public record Layout(int listTop, int rowHeight, int rows) {
        public int bottom() { return listTop + rowHeight * rows; }
    }

    public static Layout layout(int height) {
        // Example: height 316 gives available 200, row 20 and 10 rows, bottom 262; height 100
        // gives available 10, row 10 and 1 row.
        int available = Math.max(ROWS, height - 116);
        int row = Math.max(10, available / ROWS);
        return new Layout(62, row, Math.min(ROWS, Math.max(1, available / row)));
    }

    public static int clamp(int scroll, int count) { return clamp(scroll, count, ROWS); }
    /**
     * The largest start is count minus rows: count 25 with 10 rows allows 0 to 15, and a count
     * below rows always gives 0.
     */
    public static int clamp(int scroll, int count, int rows) { return Math.max(0, Math.min(scroll, Math.max(0, count - rows))); }

    public static int fromTrack(double fraction, int count) { return fromTrack(fraction, count, ROWS); }

    public static int fromTrack(double fraction, int count, int rows) {
        // The fraction is clamped to 0..1, scaled by the largest scroll and rounded; 0.5 with
        // count 25 and 10 rows gives round(7.5) = 8.
        return clamp((int) Math.round(Math.max(0, Math.min(1, fraction)) * Math.max(0, count - rows)), count, rows);
    }

    private AnimationMenu() {
    }
}
