/*
 * Eases a touch point toward a target position with exponential smoothing that does not depend on
 * frame rate. While the touch is active and unreleased, the pressure amount eases toward 1. The
 * weight builds up over about six ticks and fades out after release. State persists between calls,
 * so sample times must increase.
 */
package pro.lordara.lovsplayer.anim;

public class SceneTouchMotion {
	public float x, y, weight, pressureAmount;
	public float pressureFade = 1f;
	private double sample = Double.NaN; private float releaseWeight = -1f;

	/** Advances to the given tick plus partial tick; returns false if time did not move forward. */
	public boolean advance(long currentTick, float partial, float x, float y, boolean active, long releaseTick) {
		return advance((double)currentTick + partial, x, y, active, releaseTick);
	}

	/** Eases toward the target and updates the release fade without rounding to whole ticks. */
	public boolean advance(double sampleTick, float x, float y, boolean active, long releaseTick) {
		if (!Double.isFinite(sampleTick) || !Float.isFinite(x) || !Float.isFinite(y)) return false;
		if (Double.isNaN(sample)) sample = sampleTick;
		if (sampleTick <= sample) return false;
		// The cap of 2 ticks means a long pause moves the point at most 1-e^-1.3, about 73% of the
		// way.
		float elapsed = (float) Math.min(2.0, sampleTick - sample);
		sample = sampleTick;
		float ease = 1f - (float) Math.exp(-elapsed * .65);
		this.x += (x - this.x) * ease;
		this.y += (y - this.y) * ease;
		pressureAmount += ((active && releaseTick < 0 ? 1f : 0f) - pressureAmount) * ease;
		if (releaseTick >= 0) {
			if (releaseWeight < 0) releaseWeight = weight;
			// t counts in units of 6 ticks from release. pressureFade reaches 0 three ticks after
			// release, and the weight, taken from its value at the first released call, fades
			// between three and six ticks.
			float t = (float) ((sampleTick-releaseTick)/6f);
			pressureFade = 1f-clamp(t*2f);
			weight = releaseWeight*(1f-clamp((t-.5f)*2f));
		}
		else weight = Math.min(1f, weight+elapsed/6f);
		return true;
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}
}
