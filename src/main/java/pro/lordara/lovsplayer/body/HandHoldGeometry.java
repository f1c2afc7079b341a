/*
 * Computes hand-holding geometry: the resting palm position of a player-model hand for a given
 * body yaw, and a two-bone reach solve that returns shoulder pitch, roll and elbow bend in
 * radians.
 */
package pro.lordara.lovsplayer.body;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class HandHoldGeometry {
	/** Rest palm centre of the player-model hand on the given side, player scale 0.9375. */
	public static Vector3f playerHand(int side, float yaw) {
		return new Matrix4f().rotateY((float)Math.toRadians(180 - yaw))
				.scale(-0.9375f, -0.9375f, 0.9375f)
				.translate(0, -1.501f, 0)
				.scale(1 / 16f)
				.translate(-side * 5, 2, 0)
				.rotateZ((float)Math.toRadians(side * 12))
				.rotateX((float)Math.toRadians(-12))
				.transformPosition(new Vector3f(-side, 10, 0));
	}

	public record Reach(float pitch, float roll, float elbow) {}

	/** Two-bone reach solve with segments of 4 and 6 units. */
	public static Reach reach(Vector3f target) {
		float length = Math.max(0.001f, target.length());
		// Distance is clamped to 2–10, the span a 4-and-6 chain can reach, so the acos arguments
		// stay in range.
		float d = Math.max(2.001f, Math.min(9.999f, length));
		float pitch = (float)Math.atan2(target.z, Math.hypot(target.x, target.y));
		float roll = (float)Math.atan2(-target.x, target.y);
		float shoulder = (float)Math.acos(Math.max(-1, Math.min(1,
				(16 + d * d - 36) / (8 * d))));
		// This is the law of cosines for the elbow: d = 10 gives (100 - 52)/48 = 1, so the elbow
		// is 0 and the arm is straight.
		float elbow = -(float)Math.acos(Math.max(-1, Math.min(1, (d * d - 16 - 36) / 48)));
		return new Reach(pitch + shoulder, roll, elbow);
	}
}
