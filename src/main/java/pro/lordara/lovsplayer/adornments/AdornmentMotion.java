/*
 * Smooths gait values from a clock and the distance travelled. weight eases toward held, tension
 * toward pull and speed toward the measured pace, while swing and knee angles follow a stride
 * phase taken from total distance and scaled by speed and weight.
 */
package pro.lordara.lovsplayer.adornments;

public final class AdornmentMotion {
    public float weight, tension, speed, swing, kneeRight, kneeLeft, lean, support;
    private double last = Double.NaN, distance;
    private float previousTension;

    public void update(double seconds, double travelled, float pull, boolean held) {
        // Calls whose time does not move forward are ignored; the first call has a dt of 0, and dt
        // is capped at 0.1 s.
        if (!Double.isNaN(last) && seconds <= last) return;
        float dt = Double.isNaN(last) ? 0f : (float) Math.min(0.1d, seconds - last);
        last = seconds;
        if (!Double.isFinite(travelled) || travelled < 0d || travelled > 0.8d) travelled = 0d;
        weight += ((held ? 1 : 0) - weight) * (1f - (float) Math.exp(-dt * (held ? 8 : 5)));
        tension += (Math.max(0f, Math.min(1f, pull)) - tension) * (1f - (float) Math.exp(-dt * 7f));
        // A pace of 3 units per second or more counts as full speed.
        float measured = dt > 0f ? (float) Math.min(1d, travelled / dt / 3d) : 0f;
        speed += (measured - speed) * (1f - (float) Math.exp(-dt * 10f));
        distance += travelled;
        // One stride cycle per 1.65 units travelled; the two knees bend on opposite halves of the
        // sine.
        double phase = distance * Math.PI * 2d / 1.65d;
        swing = (float) Math.sin(phase) * 17f * speed * weight;
        kneeRight = (float) Math.max(0d, -Math.sin(phase)) * 23f * speed * weight;
        kneeLeft = (float) Math.max(0d, Math.sin(phase)) * 23f * speed * weight;
        // Only a rise in tension adds lean, capped at 2.
        float catchUp = Math.max(0f, tension - previousTension);
        previousTension = tension;
        lean = weight * (tension * 5f + Math.min(2f, catchUp * 35f));
        support = weight;
    }
}
