/*
 * Turns a requested horizontal move into a heading and a step. yaw turns toward the request by at
 * most 12° per update, and speed rises by at most 0.025 per update, reduced when facing away from
 * the request.
 */
package pro.lordara.lovsplayer.adornments;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class AdornmentLead {
    public final Vector3f step = new Vector3f();
    public float yaw;
    private float speed;
    private int walking;
    /**
     * For the first 6 updates the lead only turns and produces no step.
     */
    private int settleTicks = 6;

    public AdornmentLead(float yaw) { this.yaw = yaw; }

    public void update(Vector3fc requested) {
        boolean settling = settleTicks > 0;
        if (settling) settleTicks--;
        float distance = (float) Math.hypot(requested.x(), requested.z());
        if (distance < 0.000001f) { step.zero(); speed = 0f; return; }
        float desired = (float) Math.toDegrees(Math.atan2(-requested.x(), requested.z()));
        // Wraps the difference into -180..180 so the turn always takes the short way.
        float difference = (desired - yaw) % 360f;
        if (difference > 180f) difference -= 360f;
        if (difference < -180f) difference += 360f;
        yaw += Math.max(-12f, Math.min(12f, difference));
        if (settling) { speed = 0f; step.zero(); return; }
        float facing = (float) Math.cos(Math.toRadians(desired - yaw));
        // A cosine of 0.25 or less gives zero speed and full alignment gives 1; 60° off gives (0.5
        // − 0.25) / 0.75 = 1/3.
        float wanted = distance * Math.max(0f, (facing - 0.25f) / 0.75f);
        speed = Math.min(wanted, speed + 0.025f);
        step.set(requested.x(), 0f, requested.z()).mul(speed / distance);
    }

    /**
     * Returns true on a moving call and for the next 4 calls without movement.
     */
    public boolean walking(boolean moved) {
        if (moved) walking = 5;
        else if (walking > 0) walking--;
        return walking > 0;
    }
}
