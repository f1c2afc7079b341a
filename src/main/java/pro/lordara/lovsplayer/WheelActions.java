/*
 * Maps the five wheel sectors to action codes, where negative codes are categories. Without a
 * partner, only animations and appearance are enabled.
 */
package pro.lordara.lovsplayer;

public final class WheelActions {

    public static final int ANIMATIONS = -1;
    public static final int APPEARANCE = -2;
    public static final int TOGETHER = -3;
    public static final int PRANKS = -4;

    public static boolean enabled(int action, boolean partner) {
        return partner
                || action == ANIMATIONS
                || action == APPEARANCE;
    }

    public static int at(int sector) {
        return switch (sector) {
            case 0 -> ANIMATIONS;
            case 1 -> TOGETHER;
            case 2 -> PRANKS;
            case 3 -> APPEARANCE;
            // Sector 4 maps to action 4 itself. Any sector outside 0..4 throws.
            case 4 -> 4;
            default -> throw new IllegalArgumentException("Invalid sector");
        };
    }

    private WheelActions() {}
}
