/*
 * Holds four rectangular face touch regions: two side regions, forehead and chin, each with a
 * default position, an enabled flag and an integer reaction code. normalize() first puts back any
 * null region at its default, then clamps every region's geometry to fixed ranges. After that,
 * callers can walk regions() without null checks.
 */
package pro.lordara.lovsplayer.npc;

public final class FaceTouchData
{
    public Region left = new Region( 2.5F, 6.5F, 1.7F, 1.1F, 0);
    public Region right = new Region(-2.5F, 6.5F, 1.7F, 1.1F, 0);
    public Region forehead = new Region(0.0F, 1.3F, 3.0F, 1.6F, 7);
    public Region chin = new Region(0.0F, 7.4F, 2.0F, 0.6F, 7);

    public Region[] regions()
    {
        // Builds a new array on each call, always in the order left, right, forehead, chin; a null
        // field shows up as a null element until normalize replaces it.
        return new Region[] {left, right, forehead, chin};
    }

    public void normalize()
    {
        if (left == null) left = new Region( 2.5F, 6.5F, 1.7F, 1.1F, 0);
        if (right == null) right = new Region(-2.5F, 6.5F, 1.7F, 1.1F, 0);
        if (forehead == null) forehead = new Region(0.0F, 1.3F, 3.0F, 1.6F, 7);
        if (chin == null) chin = new Region(0.0F, 7.4F, 2.0F, 0.6F, 7);
        // Runs after the null replacement above, so no element of regions() is null here.
        for (Region region : regions()) region.normalize();
    }

    private static float clamp(float value, float min, float max)
    {
        // NaN or infinity maps to min instead of being clamped, e.g. a NaN width becomes 0.2.
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }

    public static final class Region
    {
        public boolean enabled = true;
        public float x;
        public float y;
        public float width;
        public float height;
        public int reaction;

        public Region()
        {
        }

        public Region(float x, float y, float width, float height, int reaction)
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.reaction = reaction;
        }

        public void normalize()
        {
            // The x range is symmetric, so both default side regions at +2.5 and -2.5 stay inside
            // it.
            x = clamp(x, -3.5F, 3.5F);
            y = clamp(y, 0.0F, 8.0F);
            width = clamp(width, 0.2F, 5.0F);
            height = clamp(height, 0.2F, 4.0F);
            // Collapses reaction to two values: 0 stays 0, and any other value (e.g. 3 or -1)
            // becomes 7.
            reaction = reaction == 0 ? 0 : 7;
        }
    }
}
