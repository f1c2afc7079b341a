/*
 * Tracks free-look yaw and pitch for the local player while a scene is active, tied to one session
 * id. When the scene doesn't own the camera, mouse adds scaled deltas to those angles. angles
 * returns the authored angles when the scene owns the camera and the free-look angles otherwise.
 * Both methods seed the angles from the base view the first time they see a new session.
 */
package pro.lordara.lovsplayer.client;

import java.util.UUID;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.SessionState;

/** Held look-around owned by the current scene, never by ordinary client state. */
public final class SceneCameraControl {
    private UUID session;
    private float yaw, pitch;

    private static boolean active(SessionState state, UUID local) {
        return state != null && local != null && state.sceneActive(local);
    }

    private void bind(SessionState state, float baseYaw, float basePitch) {
        // Only a new session id reseeds the angles; within the same session the accumulated look
        // is kept.
        if (!state.id.equals(session)) {
            session = state.id;
            yaw = Mth.wrapDegrees(baseYaw);
            // Pitch is held within straight down to straight up; yaw is wrapped to the range -180
            // to 180.
            pitch = Mth.clamp(basePitch, -90f, 90f);
        }
    }

    public boolean mouse(SessionState state, UUID local, boolean owned, float baseYaw, float basePitch,
                         double dx, double dy) {
        if (!active(state, local)) return false;
        if (!owned) {
            bind(state, baseYaw, basePitch);
            // Non-finite deltas are ignored, but the call still returns true.
            if (Double.isFinite(dx) && Double.isFinite(dy)) {
                // Each unit of mouse delta turns 0.13 degrees; a dx of 100 adds 13 degrees of yaw.
                yaw = Mth.wrapDegrees(yaw + (float) dx * 0.13f);
                pitch = Mth.clamp(pitch + (float) dy * 0.13f, -90f, 90f);
            }
        }
        // Returns true whenever a scene is active, whether owned or not.
        return true;
    }

    /** Null when no scene is active; a copy of the authored angles when owned, otherwise the free-look angles. */
    public Vector3f angles(SessionState state, UUID local, boolean owned, Vector3f authored,
                           float baseYaw, float basePitch) {
        if (!active(state, local)) return null;
        if (owned) return new Vector3f(authored);
        bind(state, baseYaw, basePitch);
        return new Vector3f(yaw, pitch, 0);
    }

    /**
     * Forgetting the session makes the next bind reseed from the base angles.
     */
    public void clear() { session = null; pitch = yaw = 0; }
}
