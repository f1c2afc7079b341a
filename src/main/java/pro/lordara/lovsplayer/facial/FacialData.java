/*
 * Mutable mouth and face settings. normalize clamps every numeric field into its range and forces
 * each colour's alpha byte opaque. clamp turns NaN or infinite values into the minimum, so
 * corrupted input falls to the low end of each range.
 */
package pro.lordara.lovsplayer.facial;

public final class FacialData {
    public boolean enabled;
    public boolean autoExpressions = true;
    public boolean speechMouth = true;
    public float x;
    public float y = 6.2f;
    public float width = 2.2f;
    public float height = 1.3f;
    public float jawDrop = 1.1f;
    public float upperLip = .10f;
    public float lowerLip = .16f;
    public float lipProjection = .10f;
    public int lipColor = 0xFFC77C89;
    public float open;
    public float smile;
    public float brow;
    public float squint;
    public float lettersPerSecond = 12f;
    public float depth = 1.1f;
    public float lipVolume = .12f;
    public float cheekLift = .18f;
    public float expressionLink = .65f;
    public float emotionStrength = .85f;
    public float headMotion = .65f;
    public boolean speechGestures = true;
    public float gestureStrength = .65f;
    public boolean teeth = true;
    public boolean tongue = true;
    public int innerColor = 0xFF3B1423;
    public int teethColor = 0xFFFFEBDD;
    public int tongueColor = 0xFFB85E75;

    public void normalize() {
        width = clamp(width, .5f, 4);
        // Width is clamped first because the x range depends on it, keeping the mouth within ±3;
        // width 2 allows x from -2 to 2.
        x = clamp(x, -3 + width / 2, 3 - width / 2);
        y = clamp(y, 5, 7.9f);
        height = clamp(height, .3f, 2);
        jawDrop = clamp(jawDrop, 0, 1.8f);
        open = clamp(open, 0, 1);
        smile = clamp(smile, -1, 1);
        brow = clamp(brow, -1, 1);
        squint = clamp(squint, 0, 1);
        lettersPerSecond = clamp(lettersPerSecond, 4, 30);
        depth = clamp(depth, .3f, 1.8f);
        lipVolume = clamp(lipVolume, 0, .3f);
        cheekLift = clamp(cheekLift, 0, .35f);
        expressionLink = clamp(expressionLink, 0, 1);
        emotionStrength = clamp(emotionStrength, 0, 1);
        headMotion = clamp(headMotion, 0, 1);
        gestureStrength = clamp(gestureStrength, 0, 1);
        upperLip = clamp(upperLip, 0, .35f);
        lowerLip = clamp(lowerLip, 0, .45f);
        lipProjection = clamp(lipProjection, 0, .3f);
        // OR-ing the top byte makes each colour fully opaque whatever alpha was stored.
        lipColor |= 0xFF000000;
        innerColor |= 0xFF000000;
        teethColor |= 0xFF000000;
        tongueColor |= 0xFF000000;
    }

    public static float clamp(float x, float min, float max) {
        // Non-finite input returns min; for example, a NaN smile becomes -1.
        return Float.isFinite(x) ? Math.max(min, Math.min(max, x)) : min;
    }
}
