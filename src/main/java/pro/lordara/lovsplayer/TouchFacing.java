/*
 * Returns head yaw relative to body, wrapped to ±180 and then clamped to ±65 degrees.
 */
package pro.lordara.lovsplayer;

import net.minecraft.util.Mth;

public final class TouchFacing {

    public static float relative(float head, float body) {
        return Mth.clamp(Mth.wrapDegrees(head - body), -65, 65);
    }

    private TouchFacing() {
    }
}
