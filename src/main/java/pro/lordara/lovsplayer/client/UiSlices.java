/*
 * Computes the slice rectangles for stretchable panels and bars, and hands each one to a Blitter
 * callback instead of drawing. The size constants are the full texture dimensions that the source
 * rectangles refer to.
 */
package pro.lordara.lovsplayer.client;

/** Slices the panel and bar textures so they stretch to any size without distorting their edges. */
public final class UiSlices {
    public static final int PANEL_WIDTH = 1402;
    public static final int PANEL_HEIGHT = 1122;
    public static final int BAR_WIDTH = 1983;
    public static final int BAR_HEIGHT = 793;

    @FunctionalInterface
    public interface Blitter {
        void draw(int x, int y, int width, int height, int u, int v, int uw, int vh);
    }

    /** Nine-slice: fixed corners, stretched edges and centre. */
    public static void panel(int x, int y, int w, int h, Blitter out) {
        if (w <= 0 || h <= 0) return;
        // Destination corners are at most 32 and at most half the smaller side, so opposite
        // corners never overlap, e.g. 50x30 gives edge 15 and a 20x0 centre row.
        int edge = Math.min(32, Math.min(w, h) / 2);
        // Source corners are 224 texels, leaving a stretched middle of 954 by 674.
        int sourceEdge = 224;
        int[] sx = {0, sourceEdge, PANEL_WIDTH - sourceEdge};
        int[] sw = {sourceEdge, PANEL_WIDTH - 2 * sourceEdge, sourceEdge};
        int[] sy = {0, sourceEdge, PANEL_HEIGHT - sourceEdge};
        int[] sh = {sourceEdge, PANEL_HEIGHT - 2 * sourceEdge, sourceEdge};
        int[] dx = {x, x + edge, x + w - edge};
        int[] dw = {edge, w - 2 * edge, edge};
        int[] dy = {y, y + edge, y + h - edge};
        int[] dh = {edge, h - 2 * edge, edge};
        // Zero-sized pieces are skipped, such as the middle row when the height is exactly twice
        // the edge.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++)
            if (dw[col] > 0 && dh[row] > 0) out.draw(dx[col], dy[row], dw[col], dh[row], sx[col], sy[row], sw[col], sh[row]);
    }

    /** Three-slice: left cap, stretched middle, right cap. */
    public static void bar(int x, int y, int w, int h, Blitter out) {
        if (w <= 0 || h <= 0) return;
        // The cap keeps the source's 150:250 aspect, e.g. height 20 gives 12, but never exceeds
        // half the width; at width 1 it becomes 0, so only the middle is drawn.
        int cap = Math.min(w / 2, Math.max(1, Math.round(h * 150f / 250f)));
        // All three pieces read the same 250-high band starting at v 245, split into columns
        // 110-260, 260-1725 and 1725-1875.
        if (cap > 0) out.draw(x, y, cap, h, 110, 245, 150, 250);
        if (w > 2 * cap) out.draw(x + cap, y, w - 2 * cap, h, 260, 245, 1465, 250);
        if (cap > 0) out.draw(x + w - cap, y, cap, h, 1725, 245, 150, 250);
    }

    private UiSlices() {
    }
}
