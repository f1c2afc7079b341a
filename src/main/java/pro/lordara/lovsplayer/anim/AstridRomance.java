/*
 * Loads the six packaged Astrid bundles once, on the first call to all(), through a holder class,
 * and maps an action ID back to its scene number.
 */
package pro.lordara.lovsplayer.anim;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AstridRomance {
    /**
     * Scene numbers, which also name the resources zero-padded, e.g. 4 becomes "04.json".
     */
    public static final List<Integer> SCENES = List.of(1, 2, 4, 5, 6, 7);

    private static final class Loaded {
        static final List<AnimationBundle> ALL = load();
    }

    private static List<AnimationBundle> load() {
        ArrayList<AnimationBundle> entries = new ArrayList<>();
        for (int scene : SCENES) {
            String path = "/assets/lovsplayer/motiondata/astrid/"
                    + String.format(Locale.ROOT, "%02d", scene) + ".json";
            try (InputStream in = AstridRomance.class.getResourceAsStream(path)) {
                if (in == null) throw new IOException("Missing Astrid animation " + scene);
                entries.add(AnimationBundle.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), "Astrid"));
            } catch (IOException e) {
                // A missing or unreadable scene fails the holder's initialization, so all() throws
                // rather than returning a partial list.
                throw new IllegalStateException(e);
            }
        }
        return List.copyOf(entries);
    }

    public static List<AnimationBundle> all() { return Loaded.ALL; }

    public static int scene(int action) {
        // Position n matches SCENES because load appends in SCENES order, so the third bundle maps
        // to scene 4; an unknown action gives -1.
        for (int n = 0; n < all().size(); n++) if (all().get(n).action() == action) return SCENES.get(n);
        return -1;
    }

    private AstridRomance() {
    }
}
