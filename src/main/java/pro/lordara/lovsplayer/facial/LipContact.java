/*
 * Describes one lip contact as a clamped weight, horizontal position, vertical offset and
 * compression, and measures how strongly it acts at a point across the mouth width.
 */
package pro.lordara.lovsplayer.facial;

/**
 * influence is a squared bell over distances up to .95, times 1 - w², so it is zero at w = ±1.
 * With weight 1, x 0 and w 0 it gives 1. mix results pass back through the clamping constructor.
 */
public record LipContact(float weight, float x, float vertical, float compression) { public static final LipContact NONE = new LipContact(0, 0, 0, 0); public LipContact { weight = FacialData.clamp(weight, 0, 1); x = FacialData.clamp(x, -.85f, .85f); vertical = FacialData.clamp(vertical, -.5f, .5f); compression = FacialData.clamp(compression, 0, 1); } public float influence(float dimensionlessWidth) { float d = Math.min(1, Math.abs(dimensionlessWidth - x) / .95f), bell = 1 - d * d; return weight * bell * bell * FacialData.clamp(1 - dimensionlessWidth * dimensionlessWidth, 0, 1); } public LipContact mix(LipContact o, float t) { return new LipContact(weight + (o.weight - weight) * t, x + (o.x - x) * t, vertical + (o.vertical - vertical) * t, compression + (o.compression - compression) * t); } }
