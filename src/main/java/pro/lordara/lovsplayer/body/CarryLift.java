/*
 * Animates a 28-tick pickup of a carried body: the pose weight uses age/18 and the lift uses
 * (age-8)/20 through Clip.smooth. position combines both to move the pelvis from its standing
 * height to a support point beside the carrier.
 */
package pro.lordara.lovsplayer.body;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.anim.Clip;

public final class CarryLift {
	public static final int TICKS = 28;

	public static float pose(double age) { return Clip.smooth(age / 18); }

	public static float lift(double age) { return Clip.smooth((age - 8) / 20); }

	public static float heading(float from, float carrier, double age) {
		return Mth.rotLerp(pose(age), from, carrier + 90);
	}

	public static Vec3 position(Vec3 from, float fromYaw, Vec3 carrier, float carrierYaw, double age) {
		float weight = pose(age), facing = heading(fromYaw, carrierYaw, age);
		double scale = 0.9375;
		Vec3 start = from.add(0, 0.751 * scale, 0);
		double a = Math.toRadians(carrierYaw);
		// The support point is 0.42 along the carrier's facing direction, 0.1 across it and 1.05
		// up.
		Vec3 support = carrier.add(-Math.sin(a) * 0.42 - Math.cos(a) * 0.1, 1.05, Math.cos(a) * 0.42 - Math.sin(a) * 0.1);
		Vec3 pelvis = start.lerp(support, lift(age));
		double tilt = Math.toRadians(55f * weight);
		double yaw = Math.toRadians(facing);
		double side = 0.75 * scale * Math.sin(tilt);
		// This converts the pelvis back to the body origin. With weight 0 the subtracted height
		// equals the 0.751*scale added to start, so zero lift returns the start position.
		return pelvis.subtract(-Math.sin(yaw) * side, scale * (1.501 - 0.75 * Math.cos(tilt)), Math.cos(yaw) * side);
	}

	private CarryLift() {}
}
