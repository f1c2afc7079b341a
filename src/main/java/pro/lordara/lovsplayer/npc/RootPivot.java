/*
 * Lists the model anchor points, each with a stored string id, a label, an x/y/z offset in model
 * units and a dynamic flag. byId turns a stored id back into a constant, and next steps through
 * the constants in declaration order.
 */
package pro.lordara.lovsplayer.npc;

/**
 * Корень (якорь) модели: id, подпись и смещение x/y/z в единицах модели.
 */
public enum RootPivot {
    /**
     * Declaration order sets the cycle used by next().
     */
    CENTER("center", "центр", 0, 0, 0, false),
    PELVIS("pelvis", "таз", 0, 12, 0, false),
    // Динамические якоря: точка движется вместе с частью тела, смещение не используется.
    RIGHT_HAND("right_hand", "правая кисть", 0, 0, 0, true),
    LEFT_HAND("left_hand", "левая кисть", 0, 0, 0, true),
    RIGHT_SHOULDER("right_shoulder", "правое плечо", -5, -4, 0, false),
    LEFT_SHOULDER("left_shoulder", "левое плечо", 5, -4, 0, false),
    HEAD("head", "голова", 0, -12, 0, false),
    FEET("feet", "ступни", 0, 12, 0, false);

    public final String id, label;
    public final float x, y, z;
    /** Динамический корень: точка движется относительно тела. */
    public final boolean dynamic;

    RootPivot(String id, String label, float x, float y, float z, boolean dynamic) {
        this.id = id; this.label = label; this.x = x; this.y = y; this.z = z; this.dynamic = dynamic;
    }

    /**
     * An unknown or null id falls back to CENTER instead of failing.
     */
    public static RootPivot byId(String id) {
        for (RootPivot p : values()) if (p.id.equals(id)) return p;
        return CENTER;
    }

    /**
     * Wraps around after the last constant: FEET, ordinal 7, gives (7 + 1) % 8 = 0, which is
     * CENTER.
     */
    public RootPivot next() {
        RootPivot[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
