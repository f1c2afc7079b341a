/*
 * Smooths a small sideways body shift and a contact depth over time. pressure updates contact and
 * depth from the measured gap, and follow scales its shift by that contact, so follow reflects the
 * contact found by the latest pressure call.
 */
package pro.lordara.lovsplayer.client;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Soft body shift plus a measured contact depth. */
public final class SceneStrokeResponse
{
    public final Vector3f shift = new Vector3f();
    private final Vector3f wanted = new Vector3f();
    private final Vector3f tracking = new Vector3f();
    public float depth;
    public float contact;

    public void follow(float dt, Vector3fc tangent, Vector3fc side, float x,
        float y, float weight)
    {
        // Shift is x * 0.035 along the tangent minus y * 0.020 along the side, scaled by current
        // contact.
        this.wanted.set(tangent).mul(x * 0.035f).fma(-y * 0.020f, side)
            .mul(this.contact);
        // Cap the follow shift at 0.035.
        if (this.wanted.lengthSquared() > 0.001225f)
        {
            this.wanted.normalize(0.035f);
        }
        // Exponential blend; dt 1 gives about 0.21 of the way per call, and a negative dt gives
        // none.
        float blend = 1.0f - (float) Math.exp(-Math.max(0.0f, dt) * 0.24f);
        this.tracking.lerp(this.wanted, blend);
        this.shift.set(this.tracking).mul(weight);
        if (weight <= 0.0f)
        {
            this.shift.zero();
            this.tracking.zero();
            this.contact = 0.0f;
            this.depth = 0.0f;
        }
    }

    public float pressure(float dt, float requested, float gap, boolean settled)
    {
        // Use the measured gap rather than the requested depth; without a
        // clear contact the target falls to zero.
        float target = settled ? Math.max(0.0f, 1.0f - gap / 0.055f) : 0.0f;
        // Contact and depth ease toward targets at the same rate, about 0.48 of the way at dt 1; a
        // gap of 0.0275 with both arms settled gives a target of 0.5.
        this.contact += (target - this.contact)
            * (1.0f - (float) Math.exp(-Math.max(0.0f, dt) * 0.65f));
        this.depth += (requested * target - this.depth)
            * (1.0f - (float) Math.exp(-Math.max(0.0f, dt) * 0.65f));
        return this.depth;
    }
}
