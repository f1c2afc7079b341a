/*
 * Holds gaze, blink, head, blush, asymmetry and eye-wide offsets for a pose. blend linearly
 * interpolates every field toward b, giving this at t 0 and b at t 1, with no clamping, so t
 * outside [0, 1] extrapolates.
 */
package pro.lordara.lovsplayer.facial;

/** Gaze, blink, head and blush offsets layered onto a facial pose. */
public record FacialActing(float gazeX, float gazeY, float gazeWeight, float blinkLeft, float blinkRight,
        float headYaw, float headPitch, float headRoll, float blush, float asymmetry, float eyeWide) {
    public static final FacialActing NONE = new FacialActing(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    public FacialActing blend(FacialActing b, float t) {
        return new FacialActing(m(gazeX,b.gazeX,t), m(gazeY,b.gazeY,t), m(gazeWeight,b.gazeWeight,t),
                m(blinkLeft,b.blinkLeft,t), m(blinkRight,b.blinkRight,t), m(headYaw,b.headYaw,t),
                m(headPitch,b.headPitch,t), m(headRoll,b.headRoll,t), m(blush,b.blush,t),
                m(asymmetry,b.asymmetry,t), m(eyeWide,b.eyeWide,t));
    }
    private static float m(float a, float b, float t) { return a+(b-a)*t; }
}
