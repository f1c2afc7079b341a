/*
 * Tracks a marked loop section of scene playback through intro, waiting, repeating, celebrating
 * and outro phases. advance takes each new playback position, clamps or wraps it and changes
 * phase; sample maps an elapsed time the same way without changing state. In manual mode playback
 * holds at end until repeat is granted, and the LIMIT-th repeat leads to a CELEBRATE_TICKS hold
 * before outro. In continuous mode playback wraps back to start until requestExit, then stops at
 * end once and runs on in outro.
 */
package pro.lordara.lovsplayer.anim;

/** Повтор участка сцены: до 12 ручных повторов либо непрерывный цикл до запроса выхода. */
public final class SceneLoop {
    public static final int LIMIT = 12;
    public static final int CELEBRATE_TICKS = 16;
    public static final int INTRO = 0;
    public static final int WAITING = 1;
    public static final int REPEATING = 2;
    public static final int CELEBRATING = 3;
    public static final int OUTRO = 4;

    public final int start;
    public final int end;
    public final boolean continuous;
    public int phase = INTRO;
    public int count;
    public int pass;
    public boolean exitRequested;
    /**
     * Stays -1 until the celebrating phase starts.
     */
    public long celebrationAt = -1;

    public SceneLoop(int start, int end, boolean continuous) {
        if (start < 0 || end <= start) throw new IllegalArgumentException("Invalid loop markers");
        this.start = start;
        this.end = end;
        this.continuous = continuous;
    }

    public boolean held() {
        return phase == WAITING || phase == CELEBRATING;
    }

    public boolean ready() {
        return !continuous && phase == WAITING && count < LIMIT;
    }

    /**
     * expectedPass must equal the current pass, so a stale or duplicated request for an earlier
     * pass is refused.
     */
    public boolean repeat(int expectedPass) {
        if (!ready() || expectedPass != pass) return false;
        phase = REPEATING;
        pass++;
        return true;
    }

    public boolean requestExit() {
        if (!continuous) return false;
        exitRequested = true;
        return true;
    }

    public double advance(double position, long gameTime) {
        if (phase == OUTRO) return position;
        if (phase == CELEBRATING) {
            // After 16 game ticks since celebrationAt the loop releases into OUTRO.
            if (gameTime - celebrationAt >= CELEBRATE_TICKS) phase = OUTRO;
            return end;
        }
        if (phase == WAITING) return end;
        if (position < end) return position;
        if (continuous) {
            if (exitRequested) {
                phase = OUTRO;
                return end;
            }
            phase = REPEATING;
            pass++;
            // Wraps the overshoot: start 20, end 60, position 65 gives 20 + 5 % 40 = 25.
            return start + (position - end) % (end - start);
        }
        // First arrival from INTRO only starts waiting; each completed manual repeat counts, and
        // the twelfth celebrates.
        if (phase == REPEATING) {
            count = Math.min(LIMIT, count + 1);
            if (count == LIMIT) {
                phase = CELEBRATING;
                celebrationAt = gameTime;
            } else {
                phase = WAITING;
            }
        } else {
            phase = WAITING;
        }
        return end;
    }

    public double sample(double elapsed) {
        if (phase == OUTRO) return elapsed;
        if (continuous && elapsed >= end) {
            // Leaves phase alone; after an exit request it holds at end until advance moves into
            // OUTRO.
            return exitRequested ? end : start + (elapsed - end) % (end - start);
        }
        return Math.min(elapsed, end);
    }
}
