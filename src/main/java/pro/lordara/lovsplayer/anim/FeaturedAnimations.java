/*
 * Loads the three packaged featured bundles "01" to "03" once, through a lazy holder; their order
 * sets the featured order used by AnimationMenu, and index gives a bundle's position.
 */
package pro.lordara.lovsplayer.anim;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class FeaturedAnimations {
    private static final class Loaded {
        private static final List<AnimationBundle> ALL = load();
    }

    private static List<AnimationBundle> load() {
        ArrayList<AnimationBundle> result = new ArrayList<>();
        for (String name : List.of("01", "02", "03")) {
            try (InputStream in = FeaturedAnimations.class.getResourceAsStream(
                    "/assets/lovsplayer/motiondata/featured/" + name + ".json")) {
                // A missing resource fails the holder's initialization instead of yielding fewer
                // entries.
                if (in == null) throw new IOException("Missing packaged animation " + name);
                result.add(AnimationBundle.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), name));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return List.copyOf(result);
    }

    public static List<AnimationBundle> all() {
        return Loaded.ALL;
    }

    public static int index(int action) {
        // For example, the action of "02" gives 1 and any action that is not featured gives -1.
        for (int i = 0; i < all().size(); i++) if (all().get(i).action() == action) return i;
        return -1;
    }

    private FeaturedAnimations() {
    }
}
