/*
 * Turns a sampled horizontal direction into a small, bounded, smoothed offset. sample stores the
 * latest target and its time, and step, called with a clock value, eases toward that target and
 * returns the scaled result.
 */
package pro.lordara.lovsplayer.adornments;

import org.joml.Vector3f;

public final class AdornmentReachFeedback {
    private double sampled = Double.NaN, last = Double.NaN;
    private final Vector3f target = new Vector3f(), filtered = new Vector3f();

    /** Samples a horizontal target; y is ignored and the length is clamped to 1. */
    public void sample(double now, double x, double y, double z) {
        if (!Double.isFinite(now) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        sampled = now;
        target.set((float) x, 0F, (float) z);
        double size = Math.hypot(x, z);
        if (size > 1.0) target.set((float) (x / size), 0F, (float) (z / size));
        if (size < 0.015) target.zero();
    }

    public Vector3f step(double now, Vector3f out) {
        if (!Double.isFinite(now)) return out.zero();
        // The first step assumes 0.05 s and later gaps are clamped to 0–0.1 s; a clock that runs
        // backward clears the filter and drops the sample.
        double dt = Double.isNaN(last) ? 0.05 : Math.max(0.0, Math.min(0.1, now - last));
        boolean rollback = !Double.isNaN(last) && now < last;
        if (rollback) {
            filtered.zero();
            sampled = Double.NaN;
        }
        last = now;
        // A sample older than 0.4 s, or stamped in the future, drives the target to zero.
        boolean alive = !Double.isNaN(sampled) && now >= sampled && now - sampled <= 0.4;
        if (!alive) target.zero();
        // With dt 0.05 the filter covers 1 − e^−0.6 ≈ 0.45 of the remaining gap.
        float response = (float) (1.0 - Math.exp(-dt * 12.0));
        filtered.lerp(target, response);
        out.set(filtered).mul(0.55F);
        float length = out.length();
        // The cap takes effect once the filtered length exceeds about 0.22.
        if (length > 0.12F) out.mul(0.12F / length);
        return out;
    }
}
