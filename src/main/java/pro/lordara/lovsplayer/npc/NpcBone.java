/*
 * Lists the posable bones, each with a string id, a display label, a root flag and per-axis
 * rotation limits. clamp forces a BoneTransform's rotation inside those limits and bounds or
 * zeroes its height and shift offsets depending on the bone. byId maps saved ids back to bones,
 * using HEAD when nothing matches.
 */
package pro.lordara.lovsplayer.npc;

public enum NpcBone
{
    /**
     * Constructor order is maxX, maxY, maxZ, then minX, minY, minZ; forearms allow x only in
     * −155..0 and shins only in 0..155, so each bends one way.
     */
    ROOT("root", "Всё тело", true, 180, 180, 180, -180, -180, -180),
    HEAD("head", "Голова", false, 65, 90, 40, -65, -90, -40),
    CHEST("chest", "Грудь", false, 45, 40, 30, -35, -40, -30),
    BODY("body", "Пояс", false, 55, 45, 35, -30, -45, -35),
    RIGHT_ARM("right_arm", "П. плечо", false, 180, 100, 180, -180, -100, -180),
    RIGHT_FOREARM("right_forearm", "П. локоть", false, 0, 35, 42, -155, -35, -42),
    LEFT_ARM("left_arm", "Л. плечо", false, 180, 100, 180, -180, -100, -180),
    LEFT_FOREARM("left_forearm", "Л. локоть", false, 0, 35, 42, -155, -35, -42),
    RIGHT_LEG("right_leg", "П. бедро", false, 95, 55, 70, -120, -55, -70),
    RIGHT_SHIN("right_shin", "П. колено", false, 155, 20, 15, 0, -20, -15),
    LEFT_LEG("left_leg", "Л. бедро", false, 95, 55, 70, -120, -55, -70),
    LEFT_SHIN("left_shin", "Л. колено", false, 155, 20, 15, 0, -20, -15);

    public final String id;
    public final String label;
    public final boolean root;
    public final float maxX, maxY, maxZ, minX, minY, minZ;

    NpcBone(String id, String label, boolean root, float maxX, float maxY, float maxZ, float minX, float minY, float minZ)
    {
        this.id = id;
        this.label = label;
        this.root = root;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
    }

    public boolean isHinge() { return this == RIGHT_FOREARM || this == LEFT_FOREARM || this == RIGHT_SHIN || this == LEFT_SHIN; }
    /**
     * The sign matches each hinge's x range: −1 for forearms, whose range is negative, and 1 for
     * shins.
     */
    public float hingeSign() { return this == RIGHT_FOREARM || this == LEFT_FOREARM ? -1 : 1; }
    /**
     * For all four hinges this is 155.
     */
    public float hingeMax() { return Math.max(Math.abs(minX), Math.abs(maxX)); }

    /**
     * An unknown id, or null (since equals(null) is false), falls back to HEAD.
     */
    public static NpcBone byId(String id)
    {
        for (NpcBone bone : values()) if (bone.id.equals(id)) return bone;
        return HEAD;
    }

    public boolean hasOffsets()
    {
        // Forearms and shins return false, so clamp zeroes their offsets.
        return switch (this) { case ROOT, HEAD, CHEST, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG -> true; default -> false; };
    }

    public void clamp(BoneTransform t)
    {
        t.rx = Math.max(minX, Math.min(maxX, t.rx));
        t.ry = Math.max(minY, Math.min(maxY, t.ry));
        t.rz = Math.max(minZ, Math.min(maxZ, t.rz));
        // The root allows height within ±24 and shifts within ±32; other bones with offsets allow
        // ±16 on all three.
        if (!hasOffsets()) { t.height = 0; t.shiftX = 0; t.shiftZ = 0; }
        else if (root)
        {
            t.height = Math.max(-24, Math.min(24, t.height));
            t.shiftX = Math.max(-32, Math.min(32, t.shiftX));
            t.shiftZ = Math.max(-32, Math.min(32, t.shiftZ));
        }
        else
        {
            t.height = Math.max(-16, Math.min(16, t.height));
            t.shiftX = Math.max(-16, Math.min(16, t.shiftX));
            t.shiftZ = Math.max(-16, Math.min(16, t.shiftZ));
        }
    }

    public BoneTransform clamped(BoneTransform t)
    {
        // Clamps the object returned by t.copy() and returns it.
        BoneTransform copy = t.copy();
        clamp(copy);
        return copy;
    }
}
