/*
 * Body shape settings in model units for arms and torso widths, plus head size multipliers.
 * normalize clamps each value into a fixed range, and reset restores the defaults. hasCustomTorso
 * reports whether any torso width differs from the default 8.
 */
package pro.lordara.lovsplayer.npc;

public class ModelShapeData
{
    public float armDepth = 4.0F;
    public float armHeight = 1.0F;
    public float armPivotHeight = 0.0F;
    public float torsoWidth = 8.0F;
    public float waistWidth = 8.0F;
    public float hipWidth = 8.0F;
    public boolean shapeSecondLayer;
    /** Множители размеров головы, 1.0 — стандартный размер. */
    public float headWidth = 1.0F;
    public float headHeight = 1.0F;
    public float headDepth = 1.0F;

    public void normalize()
    {
        armDepth = clamp(armDepth, 2.0F, 6.0F);
        armHeight = clamp(armHeight, 0.5F, 1.5F);
        armPivotHeight = clamp(armPivotHeight, -4.0F, 4.0F);
        torsoWidth = clamp(torsoWidth, 4.0F, 12.0F);
        waistWidth = clamp(waistWidth, 3.0F, 10.0F);
        hipWidth = clamp(hipWidth, 4.0F, 12.0F);
        headWidth = clamp(headWidth, 0.50F, 1.75F);
        headHeight = clamp(headHeight, 0.50F, 1.75F);
        headDepth = clamp(headDepth, 0.50F, 1.75F);
    }

    /**
     * Restores every numeric field; shapeSecondLayer keeps its current value.
     */
    public void reset()
    {
        armDepth = 4.0F;
        armHeight = 1.0F;
        armPivotHeight = 0.0F;
        torsoWidth = waistWidth = hipWidth = 8.0F;
        headWidth = headHeight = headDepth = 1.0F;
    }

    /**
     * Uses a 0.001 tolerance around 8, so 8.0005 still counts as default; arm and head fields are
     * ignored.
     */
    public boolean hasCustomTorso()
    {
        return Math.abs(torsoWidth - 8.0F) > 0.001F
                || Math.abs(waistWidth - 8.0F) > 0.001F
                || Math.abs(hipWidth - 8.0F) > 0.001F;
    }

    private static float clamp(float value, float min, float max)
    {
        // A non-finite input is read as 1.0 and then clamped, e.g. a NaN torsoWidth becomes 4.
        return Math.max(min, Math.min(max, Float.isFinite(value) ? value : 1.0F));
    }
}
