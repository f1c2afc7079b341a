/*
 * Holds the breast shape and physics settings plus a volume mask in two forms: a 40-bit coarse 8x5
 * mask in a long, and a finer '0'/'1' string at a scale of 1–8 times that grid. The fine accessors
 * first call ensureVolumePixelScale, which resamples the string lazily to the requested scale and
 * builds it from the coarse mask when no string of the right length exists. Because of this,
 * reading a fine pixel can rewrite volumePixels and volumePixelsScale.
 */
package pro.lordara.lovsplayer.npc;

public class BreastData {
    /** Size of the coarse volume mask in pixels. */
    public static final int MASK_WIDTH = 8;
    public static final int MASK_HEIGHT = 5;
    /**
     * The 40 low bits are set, one for each of the MASK_WIDTH × MASK_HEIGHT cells.
     */
    public static final long FULL_VOLUME_MASK = 0xFFFFFFFFFFL;

    public boolean enabled = false;
    public float size = 0.8f;
    public float separation = 0f;
    public float height = -0.5f;
    public float depth = -2.4f;
    public float rotation = 25f;

    /** One bounded Euler rotation per half. */
    public float leftPitch, leftYaw, leftRoll, rightPitch, rightYaw, rightRoll;

    public boolean physics = true;
    /** Separate physics simulation for each half. */
    public boolean dualPhysics = false;
    public float bounce = 1.0f;
    public boolean jacket = true;
    public boolean pixelVolume = false;
    /** Bit 0 is top-left, bit 7 is top-right; bit index is y * 8 + x. */
    public long volumeMask = FULL_VOLUME_MASK;
    /** Flattened per-pixel mask ('1' selected) at volumePixelsScale times the coarse mask. */
    public String volumePixels = "";
    public int volumePixelsScale = 0;

    public void normalizeRotations() {
        leftPitch = angle(leftPitch);
        leftYaw = angle(leftYaw);
        leftRoll = angle(leftRoll);
        rightPitch = angle(rightPitch);
        rightYaw = angle(rightYaw);
        rightRoll = angle(rightRoll);
    }

    /**
     * Rotations are bounded to ±180 degrees; a non-finite value becomes 0, not the lower bound.
     */
    private static float angle(float v) {
        return Float.isFinite(v) ? Math.max(-180f, Math.min(180f, v)) : 0f;
    }

    public boolean volumeAt(int x, int y) {
        if (x < 0 || x >= MASK_WIDTH || y < 0 || y >= MASK_HEIGHT) return false;
        // Cell (3, 2) uses bit 2 × 8 + 3 = 19. Coordinates off the grid read as empty.
        return (volumeMask & (1L << (y * MASK_WIDTH + x))) != 0L;
    }

    public void setVolumeAt(int x, int y, boolean value) {
        if (x < 0 || x >= MASK_WIDTH || y < 0 || y >= MASK_HEIGHT) return;
        long bit = 1L << (y * MASK_WIDTH + x);
        volumeMask = value ? volumeMask | bit : volumeMask & ~bit;
        // The final mask keeps bits above 39 cleared, even if an earlier value set them.
        volumeMask &= FULL_VOLUME_MASK;
    }

    public static int safePixelScale(int scale) {
        // Scale 0 or less becomes 1 and 12 becomes 8, so the fine mask is 8x5 to 64x40.
        return Math.max(1, Math.min(8, scale));
    }

    public int pixelMaskWidth(int scale) {
        return MASK_WIDTH * safePixelScale(scale);
    }

    public int pixelMaskHeight(int scale) {
        return MASK_HEIGHT * safePixelScale(scale);
    }

    public void ensureVolumePixelScale(int requestedScale) {
        int targetScale = safePixelScale(requestedScale);
        int targetWidth = pixelMaskWidth(targetScale);
        int targetHeight = pixelMaskHeight(targetScale);
        int oldScale = safePixelScale(volumePixelsScale);
        int oldWidth = pixelMaskWidth(oldScale);
        int oldHeight = pixelMaskHeight(oldScale);
        // The string counts as valid only with a positive stored scale and a length that matches
        // that scale's area. Otherwise the coarse mask is the source.
        boolean hasExact = volumePixels != null && volumePixelsScale > 0
                && volumePixels.length() == oldWidth * oldHeight;
        if (hasExact && oldScale == targetScale) return;

        StringBuilder converted = new StringBuilder(targetWidth * targetHeight);
        for (int y = 0; y < targetHeight; y++) {
            for (int x = 0; x < targetWidth; x++) {
                boolean selected;
                if (hasExact) {
                    // Nearest-neighbour resampling: from scale 2 (16x10) to scale 4 (32x20),
                    // target x 5 reads source x 5×16/32 = 2.
                    int sourceX = x * oldWidth / targetWidth;
                    int sourceY = y * oldHeight / targetHeight;
                    selected = volumePixels.charAt(sourceY * oldWidth + sourceX) == '1';
                } else {
                    // Without a valid string, each coarse cell grows into a targetScale square: at
                    // scale 4, pixel (9, 6) reads cell (2, 1).
                    selected = volumeAt(x / targetScale, y / targetScale);
                }
                converted.append(selected ? '1' : '0');
            }
        }
        volumePixels = converted.toString();
        volumePixelsScale = targetScale;
    }

    /**
     * Coordinates off the grid return false, but the resampling side effect still happens first.
     */
    public boolean volumePixelAt(int x, int y, int scale) {
        ensureVolumePixelScale(scale);
        int width = pixelMaskWidth(scale);
        int height = pixelMaskHeight(scale);
        return x >= 0 && x < width && y >= 0 && y < height
                && volumePixels.charAt(y * width + x) == '1';
    }

    /**
     * Only the fine string changes; volumeMask is left as it was.
     */
    public void setVolumePixelAt(int x, int y, int scale, boolean value) {
        ensureVolumePixelScale(scale);
        int width = pixelMaskWidth(scale);
        int height = pixelMaskHeight(scale);
        if (x < 0 || x >= width || y < 0 || y >= height) return;
        char[] pixels = volumePixels.toCharArray();
        pixels[y * width + x] = value ? '1' : '0';
        volumePixels = new String(pixels);
    }

    /**
     * Both forms are set together, so the string and the coarse mask agree after a fill.
     */
    public void fillVolumePixels(int scale, boolean value) {
        int safeScale = safePixelScale(scale);
        int count = pixelMaskWidth(safeScale) * pixelMaskHeight(safeScale);
        volumePixels = String.valueOf(value ? '1' : '0').repeat(count);
        volumePixelsScale = safeScale;
        volumeMask = value ? FULL_VOLUME_MASK : 0L;
    }

    /**
     * size is clamped to 0–1 first, so the result stays between 0.15 and 3.5. The default 0.8
     * gives 2.83.
     */
    public float depthScale() {
        return 0.15f + Math.max(0f, Math.min(1f, size)) * 3.35f;
    }

    /**
     * Restores the same values as the field initializers, including an empty fine mask with scale
     * 0.
     */
    public void reset() {
        enabled = false;
        size = 0.8f;
        separation = 0f;
        height = -0.5f;
        depth = -2.4f;
        rotation = 25f;
        leftPitch = leftYaw = leftRoll = 0f;
        rightPitch = rightYaw = rightRoll = 0f;
        physics = true;
        dualPhysics = false;
        bounce = 1f;
        jacket = true;
        pixelVolume = false;
        volumeMask = FULL_VOLUME_MASK;
        volumePixels = "";
        volumePixelsScale = 0;
    }
}
