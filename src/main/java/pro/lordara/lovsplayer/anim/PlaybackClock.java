/*
 * Keeps a local playback position that update feeds from server time and sample advances between
 * updates. While running, sample follows real time plus a correction toward the server target;
 * while paused the value freezes at the server's elapsed value. The first update seeds the value
 * directly.
 */
package pro.lordara.lovsplayer.anim;

/** Локальные часы воспроизведения, плавно подтягиваемые к серверному времени. */
public final class PlaybackClock {
    private double value;
    private double at;
    private double target;
    private double targetAt;
    private boolean initialized;
    private boolean paused;

    public void update(double elapsed, long serverTick, boolean pause, double now) {
        // Adds how far now is past the server's tick, never negative, unless paused.
        double wanted = elapsed + (pause ? 0 : Math.max(0, now - serverTick));
        if (!initialized) {
            initialized = true;
            value = wanted;
            at = now;
        } else {
            sample(now);
        }
        if (pause) {
            value = elapsed;
            at = Math.max(at, now);
        }
        target = wanted;
        targetAt = now;
        paused = pause;
    }

    public double sample(double now) {
        if (now <= at) {
            return value;
        }
        double dt = now - at;
        if (!paused) {
            double error = target + now - targetAt - (value + dt);
            // Correction is capped at a tenth of dt: with dt 1 and error 5, value grows by 1.1, so
            // a lag closes gradually instead of jumping.
            value += dt + Math.max(-dt * .1, Math.min(dt * .1, error));
        }
        at = now;
        return value;
    }
}
