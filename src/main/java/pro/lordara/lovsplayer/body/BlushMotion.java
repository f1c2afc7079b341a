/*
 * Eases the blush amount toward the target by exponential smoothing over elapsed time, rising at
 * the rise rate and falling at the fade rate, then returns it smoothstepped.
 */
package pro.lordara.lovsplayer.body;

public final class BlushMotion {
	private double last = Double.NaN;
	private float amount;

	public float sample(float target, double now, float rise, float fade) {
		if (!Double.isFinite(last) || now < last || now - last > 200.0) { last = now; amount = 0; }
		double dt = Math.max(0, now - last);
		last = now;
		amount += (target - amount) * (float)(1 - Math.exp(-dt / (target > amount ? Math.max(40, rise) : Math.max(1, fade))));
		return amount * amount * (3 - 2 * amount);
	}
}
