/*
 * Converts a gravity direction in head space into target hair pitch and roll, then eases toward
 * them with a damped spring run in substeps. localDown supplies the direction. sample keeps its
 * state between calls and snaps to the target on the first call, when time goes backwards, or
 * after a gap longer than 5.
 */
package pro.lordara.lovsplayer.body;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Spring-driven hair tilt that follows gravity in the head's local space. */
public final class HairTiltMotion {
	private double lastTime = Double.NaN;
	private float pitch;
	private float roll;
	private float pitchVelocity;
	private float rollVelocity;

	/** Returns the downward direction of {@code base} expressed in the space of {@code head}. */
	public static Vector3f localDown(Matrix4f base, Matrix4f head) {
		var local = new Matrix4f(head).invert().mul(base);
		var down = local.transformDirection(new Vector3f(0, 1, 0));
		// A non-finite or near-zero direction falls back to +Y.
		return down.isFinite() && down.lengthSquared() > 1e-8f ? down.normalize() : new Vector3f(0, 1, 0);
	}

	/** Both values are in degrees: forward/backward and side/side. */
	public Vector2f sample(double time, Vector3f down, float limit, float damping) {
		limit = Math.max(0, Math.min(25, limit));
		// down.y is floored at 0.001 so a tipped head still gives a bounded angle. Both targets
		// are clamped to limit, which is itself held to 0–25 degrees.
		float targetPitch = clamp((float)Math.toDegrees(Math.atan2(down.z, Math.max(0.001f, down.y))), limit);
		float targetRoll = clamp((float)Math.toDegrees(Math.atan2(-down.x, Math.max(0.001f, down.y))), limit);
		if (!Double.isFinite(lastTime) || time < lastTime || time - lastTime > 5) {
			pitch = targetPitch;
			roll = targetRoll;
			rollVelocity = pitchVelocity = 0;
			lastTime = time;
		}
		double elapsed = Math.max(0, time - lastTime);
		lastTime = time;
		// Substeps are at most 0.25 long, so an elapsed time of 1 gives 4 steps with dt 0.25.
		int steps = Math.max(1, (int)Math.ceil(elapsed * 4));
		float dt = (float)(elapsed / steps);
		// damping is held to 0.5–0.95 and raised to the power dt, so the drag per unit time
		// doesn't depend on the step count.
		float drag = (float)Math.pow(Math.max(0.5f, Math.min(0.95f, damping)), dt);
		for (int i = 0; i < steps; i++) {
			pitchVelocity = (pitchVelocity + (targetPitch - pitch) * 0.18f * dt) * drag;
			rollVelocity = (rollVelocity + (targetRoll - roll) * 0.18f * dt) * drag;
			pitch = clamp(pitch + pitchVelocity * dt, limit);
			roll = clamp(roll + rollVelocity * dt, limit);
			// Velocity that pushes further into the clamp is zeroed so it cannot build up against
			// the limit.
			if (Math.abs(pitch) >= limit && pitch * pitchVelocity > 0) pitchVelocity = 0;
			if (Math.abs(roll) >= limit && roll * rollVelocity > 0) rollVelocity = 0;
		}
		pitch = clamp(pitch, limit);
		roll = clamp(roll, limit);
		return new Vector2f(pitch, roll);
	}

	private static float clamp(float value, float limit) { return Math.max(-limit, Math.min(limit, value)); }
}
