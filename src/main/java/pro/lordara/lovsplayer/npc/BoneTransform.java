/*
 * Stores one bone's pose offset (three rotations, a height and two horizontal shifts) as plain
 * floats. It can copy itself, overwrite itself in place from another transform, blend two
 * transforms and reset to zero.
 */
package pro.lordara.lovsplayer.npc;

public class BoneTransform {
    public float rx;
    public float ry;
    public float rz;
    public float height;
    public float shiftX;
    public float shiftZ;

    public BoneTransform copy() {
        BoneTransform t = new BoneTransform();
        t.rx = rx;
        t.ry = ry;
        t.rz = rz;
        t.height = height;
        t.shiftX = shiftX;
        t.shiftZ = shiftZ;
        return t;
    }

    public void set(BoneTransform src) {
        rx = src.rx;
        ry = src.ry;
        rz = src.rz;
        height = src.height;
        shiftX = src.shiftX;
        shiftZ = src.shiftZ;
    }

    /**
     * t is not clamped, so values outside 0–1 extrapolate. With rx 10 and 30 at t 0.25 the result
     * is 15. A new instance is always returned.
     */
    public static BoneTransform lerp(BoneTransform a, BoneTransform b, float t) {
        BoneTransform r = new BoneTransform();
        r.rx = mix(a.rx, b.rx, t);
        r.ry = mix(a.ry, b.ry, t);
        r.rz = mix(a.rz, b.rz, t);
        r.height = mix(a.height, b.height, t);
        r.shiftX = mix(a.shiftX, b.shiftX, t);
        r.shiftZ = mix(a.shiftZ, b.shiftZ, t);
        return r;
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    public void reset() {
        rx = ry = rz = height = shiftX = shiftZ = 0f;
    }
}
