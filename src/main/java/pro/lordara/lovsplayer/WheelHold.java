/*
 * Tracks one hold-and-release of the wheel and reports its choice once. sector maps a pointer
 * position to one of five ring slices.
 */
package pro.lordara.lovsplayer;

public final class WheelHold {

    public static final int WAIT = -2;
    public static final int CANCEL = -1;

    private boolean finished;

    /**
     * Returns WAIT while the wheel is open or after a result was given or cancel was called. The
     * first release after that reports the hovered sector 0..4, or CANCEL.
     */
    public int release(boolean open, int hoveredSector) {
        if (finished || open) {
            return WAIT;
        }
        finished = true;
        return hoveredSector >= 0 && hoveredSector < 5 ? hoveredSector : CANCEL;
    }

    public void cancel() {
        finished = true;
    }

    public static int sector(
            double x, double y, double centerX, double centerY, int size) {
        var dx = x - centerX;
        var dy = y - centerY;
        var distance = Math.hypot(dx, dy);
        // Outside the ring, from 18% to 49% of size, the result is -1.
        if (size <= 0
                || !Double.isFinite(distance)
                || distance < size * 0.18
                || distance > size * 0.49) {
            return -1;
        }
        // Five equal slices, the first one centred straight up.
        var slice = Math.PI * 2 / 5;
        var half = slice / 2;
        // With y growing downward, a point straight above is (0 + half) / slice = 0.5, giving 0.
        // Straight right gives 1.75, so 1; slices count clockwise.
        return Math.floorMod((int) Math.floor((Math.atan2(dy, dx) + Math.PI / 2 + half) / slice), 5);
    }
}
