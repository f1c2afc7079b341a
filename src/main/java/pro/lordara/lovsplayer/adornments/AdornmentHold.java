/*
 * Decides when a hold lets go: at least 2 s after the first call, it releases once the target has
 * stayed unreachable for 1.5 s or blocked for 0.8 s. A clock going backwards restarts all timers.
 */
package pro.lordara.lovsplayer.adornments;

public final class AdornmentHold {
    private double start = Double.NaN, last = Double.NaN, stretch = Double.NaN, obstruction = Double.NaN;

    public boolean release(double now, boolean unreachable, boolean blocked) {
        if (!Double.isFinite(now)) return false;
        if (Double.isNaN(start) || now < last) { start = now; stretch = Double.NaN; obstruction = Double.NaN; }
        last = now;
        stretch = unreachable ? Double.isNaN(stretch) ? now : stretch : Double.NaN;
        obstruction = blocked ? Double.isNaN(obstruction) ? now : obstruction : Double.NaN;
        return now - start >= 2d && (!Double.isNaN(stretch) && now - stretch >= 1.5d
                || !Double.isNaN(obstruction) && now - obstruction >= 0.8d);
    }
}
