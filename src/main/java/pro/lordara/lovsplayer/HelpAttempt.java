/*
 * Tracks one help attempt with a fixed deadline. Only one session runs at a time, and a successful
 * finish ends the attempt for good. A failed finish allows retries until the deadline; expiry is
 * never reported while a session runs.
 */
package pro.lordara.lovsplayer;

import java.util.UUID;

public final class HelpAttempt {
    private final long deadline;
    private UUID session;
    private boolean recovered;

    public enum Result { IGNORED, WAITING, EXPIRED, RECOVERED }

    public HelpAttempt(long deadline) {
        this.deadline = deadline;
    }

    public UUID session() {
        return session;
    }

    public boolean running() {
        return session != null;
    }

    public boolean expired(long now) {
        return !recovered && !running() && now >= deadline;
    }

    public boolean begin(UUID id, long now) {
        if (id == null || running() || recovered || expired(now)) return false;
        session = id;
        return true;
    }

    public Result finish(UUID id, boolean success, long now) {
        // Only the id that began the session can finish it. Null or stale ids return IGNORED and
        // change nothing.
        if (id == null || !id.equals(session)) return Result.IGNORED;
        session = null;
        recovered = success;
        return success ? Result.RECOVERED : expired(now) ? Result.EXPIRED : Result.WAITING;
    }
}
