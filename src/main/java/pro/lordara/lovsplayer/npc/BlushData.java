/*
 * Holds the settings for a dynamic facial blush: two cheek regions in head-local coordinates,
 * which interactions trigger it, its timing and its color. normalize must run after loading,
 * because it recreates missing regions, clamps every number into range and copies the left shape
 * onto the right.
 */
package pro.lordara.lovsplayer.npc;

/** Head-local map decals used by the dynamic facial blush. */
public final class BlushData {
    /**
     * A rectangle centered at x and y; only x differs between the default left and right regions.
     */
    public static final class Region {
        public float x;
        public float y = 6.1f;
        public float width = 2.0f;
        public float height = 1.2f;

        public Region() {
        }

        public Region(float x) {
            this.x = x;
        }

        /**
         * Clamping sends NaN or infinity to the lower bound, so a NaN width becomes 0.20.
         */
        public void normalize() {
            x = clamp(x, -3.5f, 3.5f);
            y = clamp(y, 0.0f, 8.0f);
            width = clamp(width, 0.20f, 5.0f);
            height = clamp(height, 0.20f, 3.0f);
        }
    }

    public boolean enabled = true;
    public boolean onPet = true;
    public boolean onChest = true;
    public float strength = 0.55f;
    public float softness = 1.6f;
    public float riseTicks = 50.0f;
    public float fadeTicks = 40.0f;
    /** ARGB blush color; normalize forces it opaque. */
    public int color = 0xFFF16B78;
    /** 1 preserves the tone; larger values make the blush more vivid. */
    public float colorBoost = 1.0f;
    public Region left = new Region(2.4f);
    public Region right = new Region(-2.4f);

    /**
     * Only zone 7 (when onPet) or zone 4 (when onChest) triggers a blush, and nothing does while
     * it is disabled.
     */
    public boolean respondsTo(int zone) {
        return enabled && ((zone == 7 && onPet) || (zone == 4 && onChest));
    }

    public Region region(int side) {
        // A negative side selects the right region; zero and positive select the left.
        return side < 0 ? right : left;
    }

    public void normalize() {
        // Missing regions are rebuilt at ±2.4 before the clamps run, so the clamps never see null.
        if (left == null) {
            left = new Region(2.4f);
        }
        if (right == null) {
            right = new Region(-2.4f);
        }
        left.normalize();
        right.normalize();
        // Blush is symmetric: one shape drives both cheeks.
        right.width = left.width;
        right.height = left.height;
        strength = clamp(strength, 0.0f, 1.0f);
        colorBoost = clamp(colorBoost, 1.0f, 4.0f);
        softness = clamp(softness, 0.5f, 4.0f);
        // riseTicks is kept at 40 or more, so a rise is never shorter than 40 ticks, while a fade
        // can be as short as 1.
        riseTicks = clamp(riseTicks, 40.0f, 160.0f);
        fadeTicks = clamp(fadeTicks, 1.0f, 80.0f);
        color |= 0xFF000000;
    }

    private static float clamp(float x, float low, float high) {
        return Float.isFinite(x) ? Math.max(low, Math.min(high, x)) : low;
    }
}
