/*
 * Describes one cheek area on the head: its center, size, depth pull, small offsets and edge
 * softness. normalize clamps x and y first, because the width and height limits are worked out
 * from them so the cheek stays inside the head bounds. Edge helpers clamp the vertical extent, and
 * copy or mirrorShape duplicate the settings.
 */
package pro.lordara.lovsplayer.npc;

/**
 * Cheek region on the head model, with its offsets and softness.
 */
public final class CheekData {
    public boolean enabled = true;
    /** Horizontal centre of the cheek on the head model. */
    public float x = 2.50f;
    /** Vertical centre of the cheek on the head model. */
    public float y = 6.50f;
    public float width = 1.70f;
    public float height = 1.10f;

    /** Extra depth relative to the head cube; never negative. */
    public float pull = 0.12f;
    /** Slight sideways offset. */
    public float sideways = 0.04f;
    /** Optional tiny vertical adjustment. */
    public float vertical = 0.00f;
    public float softness = 2.0f;

    public void normalize() {
        x = clamp(x, 0.5f, 3.5f);
        y = clamp(y, 0.5f, 7.5f);
        // The width limit shrinks near the edge: at x 2.5 it is min(3.0, 2.9) = 2.9, and at x 3.5
        // it is 0.9.
        width = clamp(width, 0.30f, Math.min(3.0f, 2.0f * (3.95f - x)));
        // The height limit follows the nearer vertical edge: at y 6.5 it is min(2.5, 2 × 1.45) =
        // 2.5, and at y 0.5 it is 0.9.
        height = clamp(height, 0.30f, Math.min(2.5f, 2.0f * Math.min(y - 0.05f, 7.95f - y)));
        pull = clamp(pull, 0.0f, 0.18f);
        sideways = clamp(sideways, -0.08f, 0.08f);
        vertical = clamp(vertical, -0.06f, 0.06f);
        softness = clamp(softness, 1.0f, 5.0f);
    }

    /**
     * Half the height is taken above the center, never above 0.05.
     */
    public float top(HeadDynamicsData h) {
        return Math.max(0.05f, y - height / 2.0f);
    }

    /**
     * This edge is capped at 7.95; the bottom() overload without a parameter caps at 7.85.
     */
    public float bottom(HeadDynamicsData h) {
        return Math.min(7.95f, y + height / 2.0f);
    }

    /** Copies every setting from the source cheek. */
    public void mirrorShape(CheekData source) {
        x = source.x;
        y = source.y;
        enabled = source.enabled;
        width = source.width;
        height = source.height;
        pull = source.pull;
        sideways = source.sideways;
        vertical = source.vertical;
        softness = source.softness;
    }

    public CheekData copy() {
        CheekData copy = new CheekData();
        copy.enabled = enabled;
        copy.x = x;
        copy.y = y;
        copy.width = width;
        copy.height = height;
        copy.pull = pull;
        copy.sideways = sideways;
        copy.vertical = vertical;
        copy.softness = softness;
        return copy;
    }

    public float bottom() {
        return Math.min(7.85f, y + height / 2.0f);
    }

    private static float clamp(float v, float low, float high) {
        return Float.isFinite(v) ? Math.max(low, Math.min(high, v)) : low;
    }
}
