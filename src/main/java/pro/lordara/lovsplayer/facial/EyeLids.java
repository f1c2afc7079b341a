/*
 * Computes eyelid coverage at one point across the eye. Upper coverage fills the open part with
 * tilt and arc, and lower coverage is 1 minus a lift that shrinks as the eye closes.
 */
package pro.lordara.lovsplayer.facial;

/** Shared eyelid profile. */
public final class EyeLids {
    /** Returns the visible upper-eyelid coverage at one local coordinate in [-1..1]. */
    public static float upper(float closed, float slope, float curve, int side, float local) {
        float safeClosed = FacialData.clamp(closed, 0f, 1f);
        float arc = 1f - local * local;
        float tilt = -side * local * slope;
        // For example, closed 0, slope 0 and curve 0.2 give 0.2 at local 0; closed 1 always gives
        // 1.
        return FacialData.clamp(safeClosed + (1f - safeClosed) * (tilt + curve * arc), 0f, 1f);
    }

    /** Returns the visible lower-eyelid coverage; the lift fades as the eye closes. */
    public static float lower(float closed, float followFraction, float local) {
        float safeClosed = FacialData.clamp(closed, 0f, 1f);
        float follow = FacialData.clamp(followFraction, 0f, .35f);
        // Because follow is capped at 0.35, lower coverage never drops below 0.65; closed 0.5,
        // follow 0.3 and local 0 give 0.85.
        return 1f - follow * (1f - safeClosed) * (1f - local * local);
    }

    private EyeLids() {}
}
