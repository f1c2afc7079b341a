/*
 * Stores per-head appearance and motion settings: blush, two cheek records, face touch regions,
 * the eye rig, blinking, a hair mask and ears. normalize() is the central repair step; it fills
 * nulls, clamps values and then rebuilds the cheek touch regions from the cheek data. Hair is a
 * string of '0'/'1' characters forming a square grid, 8 × scale cells per side. Every hair
 * accessor first calls ensureHairScale so the grid matches the requested scale before it is
 * indexed. hasHair and visualHash also normalize as a side effect, and the transient fields are
 * left out of Java serialization.
 */
package pro.lordara.lovsplayer.npc;

public class HeadDynamicsData
{
    public BlushData blush = new BlushData();

    /**
     * May be null; cheek() and normalize() fill it lazily with a copy of cheeks, so both sides
     * start identical.
     */
    public CheekData rightCheek;

    /**
     * A negative side returns rightCheek; any other value, 0 included, returns cheeks.
     */
    public CheekData cheek(int side)
    {
        if (rightCheek == null) rightCheek = cheeks.copy();
        return side < 0 ? rightCheek : cheeks;
    }

    public CheekData cheeks = new CheekData();
    public FaceTouchData touchAreas = new FaceTouchData();

    public boolean skinGlowEnabled = true;
    public String glowPixels = "";
    public transient boolean portraitEyes;
    public transient float sceneWinkLeft;
    public transient float sceneWinkRight;

    public boolean customRigEnabled;
    /**
     * normalize never touches the four pupil UV fields, so their -1 defaults survive it.
     */
    public float pupilLeftU = -1.0F;
    public float pupilLeftV = -1.0F;
    public float pupilRightU = -1.0F;
    public float pupilRightV = -1.0F;
    public float eyeWhiteU = 10.0F;
    public float eyeWhiteV = 12.0F;
    public float eyelidU = 10.0F;
    public float eyelidV = 10.0F;
    public float pupilWidth = 0.50F;
    public float pupilHeight = 1.0F;
    public boolean gazeEnabled;
    public float gazeRange = 0.60F;
    public float gazeSmoothness = 8.0F;
    public float hairDamping = 0.80F;
    public float blinkVariation = 0.35F;
    public boolean blinkEnabled;
    public float eyeY = 3.0F;
    public float eyeWidth = 2.0F;
    public float eyeHeight = 1.0F;
    /** Смещение центра каждого глаза от середины лица по горизонтали. */
    public float eyeSpacing = 2.0F;
    public int blinkInterval = 70;
    public int blinkDuration = 6;

    public boolean hairEnabled;
    public String hairPixels = "";
    public int hairScale;
    public float hairAxisY = 2.0F;
    public float hairMotion = 8.0F;
    public float hairAngle;
    public int hairBones = 4;

    public boolean earsEnabled;
    public float earLength = 3.5F;
    public float earAngle = 8.0F;
    public float earMotion = 4.0F;

    /**
     * Side 1 pairs cheeks with touchAreas.left and side -1 pairs rightCheek with touchAreas.right,
     * mirroring x by the sign. Width is capped at 2 × (3.95 − cheek.x): a cheek at x 3.0 with
     * width 2.5 gives min(2.5, 1.9) = 1.9. touchAreas and its regions must be non-null, which
     * normalize ensures before it calls this.
     */
    public void syncCheekAreas()
    {
        for (int side : new int[] {1, -1})
        {
            CheekData cheek = cheek(side);
            FaceTouchData.Region region = side > 0 ? touchAreas.left : touchAreas.right;
            region.x = side * cheek.x;
            region.y = cheek.y;
            region.width = Math.min(cheek.width, 2.0F * (3.95F - cheek.x));
            region.height = cheek.height;
        }
    }

    /**
     * Tests the rectangle x0..x1 by y0..y1 against both eye boxes, centred at ±eyeSpacing and
     * spanning eyeY to eyeY + eyeHeight, each padded by 0.12. With the defaults, the right-side
     * box covers x 0.88..3.12 and y 2.88..4.12. The comparisons are strict, so a rectangle that
     * only touches the padded edge does not count.
     */
    public boolean overlapsEye(float x0, float y0, float x1, float y1)
    {
        for (int side : new int[] {-1, 1})
        {
            float x = side * eyeSpacing;
            if (x1 > x - eyeWidth / 2 - 0.12F && x0 < x + eyeWidth / 2 + 0.12F
                    && y1 > eyeY - 0.12F && y0 < eyeY + eyeHeight + 0.12F) return true;
        }
        return false;
    }

    public void normalize()
    {
        glowPixels = SkinGlowMask.normalize(glowPixels);
        if (blush == null) blush = new BlushData();
        // Repairs blush before the cheeks, in the same fill-then-normalize pattern used below.
        blush.normalize();
        if (cheeks == null) cheeks = new CheekData();
        cheeks.normalize();
        // cheeks is normalized first, so a freshly created rightCheek copies already-clamped
        // values, and mirrorShape receives normalized input.
        if (rightCheek == null) rightCheek = cheeks.copy();
        rightCheek.normalize();
        rightCheek.mirrorShape(cheeks);
        if (touchAreas == null) touchAreas = new FaceTouchData();
        touchAreas.normalize();
        // Must come after both cheeks and touchAreas are non-null and normalized; it overwrites
        // the left and right region geometry that touchAreas.normalize just clamped.
        syncCheekAreas();
        eyeWhiteU = clamp(eyeWhiteU, 0, 63);
        eyeWhiteV = clamp(eyeWhiteV, 0, 63);
        eyelidU = clamp(eyelidU, 0, 63);
        eyelidV = clamp(eyelidV, 0, 63);
        pupilWidth = clamp(pupilWidth, 0.25F, 2.0F);
        pupilHeight = clamp(pupilHeight, 0.25F, 3.0F);
        gazeRange = clamp(gazeRange, 0.0F, 2.0F);
        gazeSmoothness = clamp(gazeSmoothness, 1.0F, 20.0F);
        hairDamping = clamp(hairDamping, 0.50F, 0.95F);
        blinkVariation = clamp(blinkVariation, 0.0F, 0.80F);
        if (hairPixels == null) hairPixels = "";
        eyeY = clamp(eyeY, 0.0F, 7.0F);
        eyeWidth = clamp(eyeWidth, 0.5F, 4.0F);
        eyeHeight = clamp(eyeHeight, 0.5F, 3.0F);
        eyeSpacing = clamp(eyeSpacing, 0.5F, 3.5F);
        // Integer counts are clamped directly: blinkInterval lands in 20..200 and blinkDuration in
        // 2..16.
        blinkInterval = Math.max(20, Math.min(200, blinkInterval));
        blinkDuration = Math.max(2, Math.min(16, blinkDuration));
        hairAxisY = clamp(hairAxisY, 0.0F, 8.0F);
        hairMotion = clamp(hairMotion, 0.0F, 25.0F);
        hairAngle = clamp(hairAngle, -35.0F, 35.0F);
        hairBones = Math.max(2, Math.min(8, hairBones));
        earLength = clamp(earLength, 1.0F, 8.0F);
        earAngle = clamp(earAngle, -45.0F, 45.0F);
        earMotion = clamp(earMotion, 0.0F, 20.0F);
    }

    /**
     * Returns only the flag after normalizing; it does not check whether hairPixels has any '1'
     * cells.
     */
    public boolean hasHair()
    {
        normalize();
        return hairEnabled;
    }

    /**
     * hairPixels must be non-null, which normalize guarantees. The current grid counts as valid
     * only if hairScale > 0 and its length equals oldSize². If the grid is valid and the scale
     * matches, nothing changes. Otherwise the grid is resampled by nearest neighbour, and an
     * invalid grid becomes all '0'.
     */
    public void ensureHairScale(int requestedScale)
    {
        int scale = FaceData.safeSkinScale(requestedScale);
        int size = 8 * scale;
        int oldScale = FaceData.safeSkinScale(hairScale);
        int oldSize = 8 * oldScale;
        boolean valid = hairScale > 0 && hairPixels.length() == oldSize * oldSize;
        if (valid && oldScale == scale) return;
        StringBuilder converted = new StringBuilder(size * size);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                converted.append(valid && hairPixels.charAt(y * oldSize / size * oldSize + x * oldSize / size) == '1' ? '1' : '0');
        hairPixels = converted.toString();
        hairScale = scale;
    }

    public boolean hairAt(int x, int y, int scale)
    {
        ensureHairScale(scale);
        int size = 8 * FaceData.safeSkinScale(scale);
        // Bounds are checked after the resize, so charAt always stays below size²; out-of-range
        // coordinates return false.
        return x >= 0 && x < size && y >= 0 && y < size && hairPixels.charAt(y * size + x) == '1';
    }

    public void setHairAt(int x, int y, int scale, boolean active)
    {
        ensureHairScale(scale);
        int size = 8 * FaceData.safeSkinScale(scale);
        // Out-of-range writes are ignored, but ensureHairScale has already run, so the grid may
        // still have been resampled or reset.
        if (x < 0 || x >= size || y < 0 || y >= size) return;
        char[] pixels = hairPixels.toCharArray();
        pixels[y * size + x] = active ? '1' : '0';
        hairPixels = new String(pixels);
    }

    /**
     * Skips ensureHairScale and writes an all-'0' grid of the safe size directly, e.g. scale 2
     * gives 16 × 16 = 256 zeros.
     */
    public void clearHair(int scale)
    {
        int safeScale = FaceData.safeSkinScale(scale);
        hairScale = safeScale;
        hairPixels = "0".repeat(8 * safeScale * 8 * safeScale);
    }

    /**
     * Only the hair flag, pixels and scale feed the hash, combined with multiplier 31; eye, cheek
     * and ear settings never change it.
     */
    public int visualHash()
    {
        normalize();
        int result = Boolean.hashCode(hairEnabled);
        result = 31 * result + hairPixels.hashCode();
        result = 31 * result + hairScale;
        return result;
    }

    private static float clamp(float value, float min, float max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
