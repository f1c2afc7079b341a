/*
 * Makes x, y, z follow a target through a damped spring advanced by sample calls. The first finite
 * time only starts the clock, and elapsed time is divided by 20 before integrating. Stiffness 110
 * with damping 15 is below 2√110 ≈ 21, so the motion overshoots slightly before settling.
 */
package pro.lordara.lovsplayer.body;

public final class TouchSpring {
    public float x, y, z;
    private float vx, vy, vz;
    private double previous = Double.NaN;

    public void sample(double time, float targetX, float targetY, float targetZ) {
        if (!Double.isFinite(time)) return;
        if (Double.isNaN(previous)) { previous = time; return; }
        // Example: a time step of 1 gives delta 0.05, which runs six substeps of 1/120.
        double delta = (time - previous) / 20.0;
        previous = time;
        // Backward or overly large steps reset the spring.
        if (delta < 0 || delta > 0.5) { x = y = z = vx = vy = vz = 0; return; }
        float length = (float)Math.sqrt(targetX * targetX + targetY * targetY + targetZ * targetZ);
        // Limit the target to a length of 1.5.
        if (!Float.isFinite(length)) targetX = targetY = targetZ = 0;
        else if (length > 1.5f) {
            float scale = 1.5f / length;
            targetX *= scale; targetY *= scale; targetZ *= scale;
        }
        while (delta > 0) {
            float h = (float)Math.min(delta, 1 / 120.0);
            // Damped spring integrated in steps of at most 1/120.
            float ax = 110 * (targetX - x) - 15 * vx;
            float ay = 110 * (targetY - y) - 15 * vy;
            float az = 110 * (targetZ - z) - 15 * vz;
            // Velocity is updated before position, and the new velocity is used to move the
            // position.
            vx += ax * h; vy += ay * h; vz += az * h;
            x += vx * h; y += vy * h; z += vz * h;
            delta -= h;
        }
        // The ±1.7 clamp sits above the 1.5 target limit, leaving room for overshoot.
        x = Math.max(-1.7f, Math.min(1.7f, x)); y = Math.max(-1.7f, Math.min(1.7f, y)); z = Math.max(-1.7f, Math.min(1.7f, z));
    }
}
