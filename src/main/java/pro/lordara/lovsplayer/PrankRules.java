/*
 * Holds fixed prank parameters and the geometric test for whether a mover stands behind a target.
 */
package pro.lordara.lovsplayer;

import net.minecraft.world.phys.Vec3;

/** Rules for which pranks are supported and from where they may start. */
public final class PrankRules {
    public static final int BACK_HUG = 0;
    public static final double RANGE = 1.8D;
    public static final int COOLDOWN = 200;
    public static final int ENTRY = 32;
    public static final int HOLD = 40;
    public static final int EXIT = 24;

    public static boolean supported(int choice) {
        return choice == BACK_HUG;
    }

    public static boolean behind(Vec3 mover, Vec3 target, float targetYaw) {
        Vec3 delta = mover.subtract(target);
        double horizontal = delta.horizontalDistance();
        // Rejects non-finite input, a horizontal gap under 0.5, a distance over 1.8 (3.24 is RANGE
        // squared), or a height difference over 0.75.
        if (!Double.isFinite(horizontal) || !Double.isFinite(delta.y) || !Float.isFinite(targetYaw)
            || horizontal < 0.5D || mover.distanceToSqr(target) > 3.24D
            || Math.abs(delta.y) > 0.75D) return false;
        double radians = Math.toRadians(targetYaw);
        double facingX = -Math.sin(radians);
        double facingZ = Math.cos(radians);
        // (-sin yaw, cos yaw) is the facing direction for Minecraft yaw. A normalised dot product
        // at or below -√0.5 puts the mover within 45° of directly opposite it. Example: at yaw 0
        // the target faces +Z, and a mover one block toward -Z scores -1 and passes.
        return (facingX * delta.x + facingZ * delta.z) / horizontal <= -Math.sqrt(0.5D);
    }

    private PrankRules() {
    }
}
