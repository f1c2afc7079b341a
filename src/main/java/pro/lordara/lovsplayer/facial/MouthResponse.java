/*
 * Runs a bite countdown. A defensive level stores the warning tick, update returns true exactly
 * once, 40 ticks later, and release turns true 82 ticks after the warning.
 */
package pro.lordara.lovsplayer.facial;

/**
 * Leaving the defensive range before the snap clears warningAt and restarts the countdown. Once
 * bitten, warningAt stays fixed whatever the level. Negative ages are stored as 0.
 */
public final class MouthResponse { public static final int BITE_THRESHOLD = 40, SNAP_TICK = 40, RELEASE_TICK = 82, COOLDOWN_TICKS = 36; private long warningAt = -1; private boolean bitten; public static boolean defensive(int effectiveLevel) { return effectiveLevel <= BITE_THRESHOLD; } public boolean update(long ageTicks, int effectiveLevel) { if (bitten || defensive(effectiveLevel)) { if (warningAt < 0) warningAt = Math.max(0, ageTicks); if (!bitten && ageTicks - warningAt >= SNAP_TICK) { bitten = true; return true; } return false; } warningAt = -1; return false; } public long warningAt() { return warningAt; } public boolean bitten() { return bitten; } public boolean release(long ageTicks) { return bitten && ageTicks - warningAt >= RELEASE_TICK; } }
