/*
 * Mutable pose of a held item: attachment id, hidden flag, rotations rx/ry/rz, offsets ox/oy/oz
 * and a uniform scale. lerp blends two poses into a new instance, and copy duplicates every field
 * into a separate ItemPose.
 */
package pro.lordara.lovsplayer.npc;

import java.util.Objects;

public class ItemPose
{
    public String attachment = "";
    public boolean hidden;
    public float rx, ry, rz;
    public float ox, oy, oz;
    public float scale = 1.0F;

    public void reset()
    {
        attachment = "";
        hidden = false;
        rx = ry = rz = ox = oy = oz = 0;
        scale = 1;
    }

    public static ItemPose lerp(ItemPose from, ItemPose to, float t)
    {
        // With different attachments nothing is blended: it returns a copy of from while t < 1 and
        // a copy of to once t ≥ 1. Objects.equals treats two null attachments as equal.
        if (!Objects.equals(from.attachment, to.attachment))
            return (t >= 1 ? to : from).copy();
        ItemPose result = new ItemPose();
        result.attachment = from.attachment;
        // hidden switches all at once at t ≥ 1 instead of blending.
        result.hidden = t >= 1 ? to.hidden : from.hidden;
        result.rx = blend(from.rx, to.rx, t); result.ry = blend(from.ry, to.ry, t); result.rz = blend(from.rz, to.rz, t);
        result.ox = blend(from.ox, to.ox, t); result.oy = blend(from.oy, to.oy, t); result.oz = blend(from.oz, to.oz, t);
        // t is not clamped, so values past 1 extrapolate, e.g. scale 1 → 1.5 at t = 2 gives 2.0.
        result.scale = blend(from.scale, to.scale, t);
        return result;
    }

    private static float blend(float a, float b, float t) { return a + (b - a) * t; }

    public ItemPose copy()
    {
        ItemPose copy = new ItemPose();
        copy.rx = rx;
        copy.ry = ry;
        copy.rz = rz;
        copy.ox = ox;
        copy.oy = oy;
        copy.oz = oz;
        copy.scale = scale;
        copy.attachment = attachment;
        copy.hidden = hidden;
        return copy;
    }
}
