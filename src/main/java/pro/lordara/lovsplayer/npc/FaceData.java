/*
 * Holds an NPC's eye settings: an animation mode, four hand-painted 8x8 ARGB frames, and a square
 * '0'/'1' skin-eye mask at a scale of 1–8. normalize clamps the mode and timing and repairs frame
 * arrays of the wrong shape. The mask accessors call ensureSkinEyeScale first, so reading a pixel
 * can resample the stored string.
 */
package pro.lordara.lovsplayer.npc;

/**
 * Eye animation settings and the skin eye mask of an NPC face.
 */
public class FaceData {
    public static final int SIZE = 8;
    public static final int FRAMES = 4;

    public static final int EYES_STATIC = 0;
    public static final int EYES_BLINK = 1;
    public static final int EYES_LOOP = 2;

    public boolean enabled = false;
    public int eyeMode = EYES_BLINK;
    public boolean followPlayer = true;

    public boolean skinBlink = false;
    /**
     * One flattened square mask ('1' selected); scale 1 is 8x8 and scale 8 is 64x64.
     */
    public String skinEyePixels = "";
    public int skinEyeScale = 0;
    public int frameTicks = 4;
    /** Hand-painted 8x8 ARGB eye frames. */
    public int[][] eyeFrames = frames();

    private static int[][] frames() {
        int[][] result = new int[FRAMES][];
        for (int i = 0; i < FRAMES; i++) result[i] = new int[SIZE * SIZE];
        return result;
    }

    public void normalize() {
        // Out-of-range modes are pulled to the nearest mode: -3 becomes static and 9 becomes loop.
        eyeMode = Math.max(EYES_STATIC, Math.min(EYES_LOOP, eyeMode));
        frameTicks = Math.max(1, Math.min(20, frameTicks));
        eyeFrames = normalizeFrames(eyeFrames);
        if (skinEyePixels == null) skinEyePixels = "";
    }

    /**
     * A well-formed source is returned as the same array. Otherwise a fresh array is built: extra
     * frames are dropped, long frames are cut to 64 and short or null frames are padded with zero.
     * Three valid frames therefore gain a blank fourth.
     */
    private static int[][] normalizeFrames(int[][] source) {
        if (source != null && source.length == FRAMES) {
            boolean valid = true;
            for (int[] frame : source) {
                if (frame == null || frame.length != SIZE * SIZE) {
                    valid = false;
                    break;
                }
            }
            if (valid) return source;
        }
        int[][] result = frames();
        if (source == null) return result;
        for (int frame = 0; frame < Math.min(FRAMES, source.length); frame++) {
            if (source[frame] == null) continue;
            System.arraycopy(source[frame], 0, result[frame],
                    0, Math.min(SIZE * SIZE, source[frame].length));
        }
        return result;
    }

    /**
     * Calls normalize, so this check can change the object. Only a zero alpha byte counts as
     * empty, so opaque black is not empty.
     */
    public boolean empty() {
        normalize();
        for (int[] frame : eyeFrames)
            for (int color : frame)
                if (color >>> 24 != 0) return false;
        return true;
    }

    public static int safeSkinScale(int scale) {
        return Math.max(1, Math.min(8, scale));
    }

    /**
     * Unlike the breast mask there is no coarse source: a missing or wrong-length string becomes
     * all '0'.
     */
    public void ensureSkinEyeScale(int requestedScale) {
        int targetScale = safeSkinScale(requestedScale);
        int targetSide = SIZE * targetScale;
        int oldScale = safeSkinScale(skinEyeScale);
        int oldSide = SIZE * oldScale;
        boolean exact = skinEyeScale > 0 && skinEyePixels != null
                && skinEyePixels.length() == oldSide * oldSide;
        if (exact && oldScale == targetScale) return;

        StringBuilder converted = new StringBuilder(targetSide * targetSide);
        for (int y = 0; y < targetSide; y++) {
            for (int x = 0; x < targetSide; x++) {
                boolean selected = exact && skinEyePixels.charAt(
                        (y * oldSide / targetSide) * oldSide + x * oldSide / targetSide) == '1';
                converted.append(selected ? '1' : '0');
            }
        }
        skinEyePixels = converted.toString();
        skinEyeScale = targetScale;
    }

    public boolean skinEyeAt(int x, int y, int scale) {
        ensureSkinEyeScale(scale);
        int side = SIZE * safeSkinScale(scale);
        return x >= 0 && x < side && y >= 0 && y < side
                && skinEyePixels.charAt(y * side + x) == '1';
    }

    /**
     * Writes go into a copied char array and a new string, at the scale that was just ensured.
     */
    public void setSkinEyeAt(int x, int y, int scale, boolean value) {
        ensureSkinEyeScale(scale);
        int side = SIZE * safeSkinScale(scale);
        if (x < 0 || x >= side || y < 0 || y >= side) return;
        char[] pixels = skinEyePixels.toCharArray();
        pixels[y * side + x] = value ? '1' : '0';
        skinEyePixels = new String(pixels);
    }

    /**
     * Resets the stored scale and writes side² zeros, e.g. scale 3 gives 24 × 24 = 576.
     */
    public void clearSkinEyes(int scale) {
        int safe = safeSkinScale(scale);
        skinEyeScale = safe;
        skinEyePixels = "0".repeat(SIZE * safe * SIZE * safe);
    }
}
