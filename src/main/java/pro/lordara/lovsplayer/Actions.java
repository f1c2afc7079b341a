/*
 * Static predicates over integer action ids, combining the sleep sentinel, AffectionAnimations
 * membership and clip data from Clip.
 */
package pro.lordara.lovsplayer;

import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.relationships.AffectionAnimations;

public final class Actions {

    public static final int SLEEP = Integer.MAX_VALUE;

    public static boolean sleep(int id) {

        return id == SLEEP;

    }

    public static boolean affection(int id) {

        return AffectionAnimations.has(id);

    }

    public static boolean dynamic(int id) {

        return sleep(id) || affection(id);

    }

    public static boolean scene(int id) {

        return id >= 7 || affection(id);

    }

    public static boolean together(int id) {

        return id == 5 || id == 6;

    }

    public static boolean supported(int id) {

        return dynamic(id)
                || id >= 4 && id <= 6
                || id >= 7 && Clip.paired(id);

    }

    public static boolean needsBed(int id) {

        // && binds tighter than ||, so sleep always needs a bed, affection ids never reach
        // Clip.get, and other scene ids defer to the clip's bedRelative flag.
        return sleep(id)
                || scene(id)
                && !affection(id)
                && Clip.get(id, false).bedRelative;

    }

    private Actions() {
    }

}
