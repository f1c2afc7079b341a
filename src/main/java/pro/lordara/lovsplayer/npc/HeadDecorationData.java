/*
 * Describes one box attached to the head: offset, size, three rotation angles, texture origin u/v,
 * an optional solid RGB colour and a shape index. normalize() forces every field into a fixed
 * range, and any non-finite float becomes that range's minimum.
 */
package pro.lordara.lovsplayer.npc;

public class HeadDecorationData
{
    public float x;
    public float y = -9.0F;
    public float z;
    public float width = 2.0F;
    public float height = 3.0F;
    public float depth = 2.0F;
    public float pitch;
    public float yaw;
    public float roll;
    public int u = 8;
    public int v = 8;
    public boolean locked;
    public boolean solidColor;
    public int rgb = 0xFFFFFF;
    public int shape;

    public void normalize()
    {
        // Keeps only the low 24 bits, so any alpha byte is dropped, e.g. 0xFF112233 becomes
        // 0x112233.
        rgb &= 0xFFFFFF;
        // shape ends up as 0, 1 or 2; larger values become 2 and negatives become 0.
        shape = Math.max(0, Math.min(2, shape));
        x = safe(x, -32, 32);
        y = safe(y, -32, 32);
        z = safe(z, -32, 32);
        width = safe(width, 0.1F, 16);
        height = safe(height, 0.1F, 16);
        depth = safe(depth, 0.1F, 16);
        pitch = safe(pitch, -180, 180);
        yaw = safe(yaw, -180, 180);
        roll = safe(roll, -180, 180);
        // u and v are clamped to 0..63, so -5 becomes 0 and 70 becomes 63.
        this.u = Math.max(0, Math.min(63, u));
        this.v = Math.max(0, Math.min(63, v));
    }

    private static float safe(float value, float min, float max)
    {
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }
}
