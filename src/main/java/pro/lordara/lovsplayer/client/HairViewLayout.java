/*
 * Derives every rectangle of the hair editor from the window size, and converts between the axis
 * value in texel rows (0 to 8) and pixel heights on the skin tile, for both drawing and hit tests.
 */
package pro.lordara.lovsplayer.client;

/** Screen geometry for the hair editor panels. */
public record HairViewLayout(Rect panel, Rect head, Rect faceButton, Rect skin,
                             int controlsX, int controlsWidth, int rowGap, int footerY) {
    public record Rect(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }

        public boolean contains(double px, double py) {
            return px >= x && px < right() && py >= y && py < bottom();
        }
    }

    /**
     * For a 480×270 window: the panel is 430×258 at (25, 6), the head column is 146 wide, the skin
     * tile is 82px at (73, 145), the controls start at x 199 and are 240 wide, the row gap is 25
     * and the footer is at y 235.
     */
    public static HairViewLayout of(int width, int height) {
        int w = Math.min(430, width - 16);
        int h = Math.min(286, height - 12);
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        int left = Math.round(w * 0.34F);
        int top = y + 32;
        int footer = y + h - 29;
        int available = footer - 8 - top;
        // The tile is limited by the head column width and by half the height left after the 24px
        // face-button strip.
        int size = Math.min(left - 8, (available - 24) / 2);
        int headHeight = available - size - 24;
        Rect head = new Rect(x + 16, top, left, headHeight);
        Rect face = new Rect(x + 20, head.bottom() + 4, left - 8, 16);
        Rect skin = new Rect(x + 16 + (left - size) / 2, face.bottom() + 4, size, size);
        int cx = x + 16 + left + 12;
        int cw = x + w - 16 - cx;
        return new HairViewLayout(new Rect(x, y, w, h), head, face, skin, cx, cw,
                Math.max(18, Math.min(25, (h - 91) / 6)), footer);
    }

    /**
     * Inverse of axisY, clamped to 0..8: with the tile at y 145 and 82px tall, mouse y 186 gives
     * 4.0.
     */
    public float axisAt(double mouseY) {
        return (float) Math.clamp((mouseY - skin.y) * 8.0D / skin.height, 0.0D, 8.0D);
    }

    public int axisY(float pixels) {
        return skin.y + Math.round(Math.clamp(pixels, 0.0F, 8.0F)
                * skin.height / 8.0F);
    }

    /**
     * Column of the 8×8 head tile in a 64×64 skin for each side; floorMod makes negative sides
     * wrap.
     */
    public static int textureU(int side) {
        return switch (Math.floorMod(side, 4)) {
            case 1 -> 32;
            case 2 -> 56;
            case 3 -> 48;
            default -> 40;
        };
    }

    public static float facing(int side) {
        return switch (Math.floorMod(side, 4)) {
            case 1 -> -90.0F;
            case 2 -> 180.0F;
            case 3 -> 90.0F;
            default -> 0.0F;
        };
    }

}
