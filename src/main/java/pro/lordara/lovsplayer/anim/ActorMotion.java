/*
 * Holds an actor's offset on three axes, a heading in degrees, a lead flag and an optional ground
 * offset. It supports copying, moving the motion from one reference frame to another, and
 * interpolating between two motions.
 */
package pro.lordara.lovsplayer.anim;

import net.minecraft.util.Mth;

public class ActorMotion {
	public float x, y, z, yaw;
	public boolean leadPlayer;
	public Float groundOffset;

	public ActorMotion() {}

	public ActorMotion(float x, float y, float z, float yaw, boolean leadPlayer) {
		this(x, y, z, yaw, leadPlayer, null);
	}

	public ActorMotion(float x, float y, float z, float yaw, boolean leadPlayer, Float groundOffset) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.leadPlayer = leadPlayer;
		this.groundOffset = groundOffset;
	}

	/**
	 * A null offset reads as 0, and the result is clamped to 0-20, so -3 gives 0 and 25 gives 20.
	 */
	public float groundOffset() {
		return Mth.clamp(groundOffset == null ? 0f : groundOffset, 0f, 20f);
	}

	public ActorMotion copy() {
		return new ActorMotion(x, y, z, yaw, leadPlayer, groundOffset);
	}

	/**
	 * Rotates local x/z by the old yaw into world space, subtracts the new origin, then rotates
	 * back by the new yaw. With both origins at zero, oldYaw 0 and newYaw 90, local (1, 0) becomes
	 * (0, -1).
	 */
	public ActorMotion rebase(double oldX, double oldY, double oldZ, float oldYaw, double newX,
			double newY, double newZ, float newYaw) {
		double yawRadians = Math.toRadians(oldYaw);
		double newYawRadians = Math.toRadians(newYaw);
		double deltaX = oldX + x * Math.cos(yawRadians) - z * Math.sin(yawRadians) - newX;
		double deltaZ = oldZ + z * Math.cos(yawRadians) + x * Math.sin(yawRadians) - newZ;
		return new ActorMotion((float) (deltaX * Math.cos(newYawRadians) + deltaZ * Math.sin(newYawRadians)),
				(float) (oldY + y - newY), (float) (deltaZ * Math.cos(newYawRadians) - deltaX * Math.sin(newYawRadians)),
				Mth.wrapDegrees(oldYaw + yaw - newYaw), leadPlayer, groundOffset);
	}

	public static ActorMotion lerp(ActorMotion from, ActorMotion to, float amount) {
		// Null endpoints act as a zero motion. The lead flag switches to the end value only once
		// amount reaches 0.999. The ground offset is blended from clamped values, so the result
		// always has one.
		ActorMotion start = from == null ? new ActorMotion() : from;
		ActorMotion end = to == null ? new ActorMotion() : to;
		return new ActorMotion(Mth.lerp(amount, start.x, end.x), Mth.lerp(amount, start.y, end.y),
				Mth.lerp(amount, start.z, end.z), Mth.rotLerp(amount, start.yaw, end.yaw),
				amount >= 0.999f ? end.leadPlayer : start.leadPlayer,
				Mth.lerp(amount, start.groundOffset(), end.groundOffset()));
	}
}
