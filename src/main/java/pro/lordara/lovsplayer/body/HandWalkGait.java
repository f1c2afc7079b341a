/*
 * Gives a ±14-degree walking swing with one cycle per 1.45 of distance, scaled by speed clamped to
 * 0–1.
 */
package pro.lordara.lovsplayer.body;

public final class HandWalkGait {
	/** Swing angle in degrees driven by travelled distance and scaled by speed. */
	public static float swing(double distance, float speed) {
		if (!Double.isFinite(distance) || !Float.isFinite(speed)) return 0;
		return (float)Math.sin(distance * 2.0 * Math.PI / 1.45) * 14f
				* Math.max(0, Math.min(1, speed));
	}

	private HandWalkGait() {}
}
