/*
 * Stores how an NPC portrait is shown: one of four modes, the clip name, frame tick, speed and
 * looping, zoom/crop framing, rotation and two toggles. The mode int is read by modeLabel and
 * usesClip and advanced by nextMode. framingFull and framingWaist always set zoom and crop
 * together, and copy duplicates every field.
 */
package pro.lordara.lovsplayer.npc;

/**
 * Настройки портрета NPC: режим, анимация, кадрирование и вид.
 */
public class PortraitData {

    // ===== Режим портрета =====
    public static final int MODE_LIVE = 0, MODE_FRAME = 1, MODE_POSE = 2, MODE_CLIP = 3;

    /** Режим портрета (MODE_*). */
    public int mode = MODE_LIVE;

    /** Имя анимации для клипа; "" — анимация самого NPC. */
    public String animation = "";

    /** Тик кадра для стоп-кадра. */
    public int frameTick = 0;

    /** Скорость проигрывания клипа портрета; 1 — нормальная. */
    public float animSpeed = 1.0f;

    /** Зациклить клип портрета. */
    public boolean animLoop = true;

    /** Стандартное кадрирование: пояс. */
    public float zoom = 2.6f;
    /**
     * crop works with zoom, and both defaults equal what framingWaist() sets, so a new instance
     * starts with waist framing.
     */
    public float crop = 0.9f;

    /** Разворот модели вокруг вертикальной оси, градусы. */
    public float yaw = 0f;

    /** Наклон модели по вертикали, градусы. */
    public float pitch = 0f;

    /** Поза следует за мышью. */
    public boolean followMouse = false;

    /** Физика груди. */
    public boolean breastPhysics = false;

    /**
     * Any value outside the four modes gets the live-animation label, the same as MODE_LIVE.
     */
    public static String modeLabel(int m) {
        return switch (m) {
            case MODE_POSE  -> "статичная поза";
            case MODE_CLIP  -> "своя анимация";
            case MODE_FRAME -> "стоп-кадр";
            default         -> "живая анимация";
        };
    }

    public String modeLabel() { return modeLabel(mode); }

    /** Следующий режим по кругу: LIVE→FRAME→POSE→CLIP→LIVE. */
    public int nextMode() { return (mode + 1) % 4; }

    /** Режимы, которые берут кадры из клипа. */
    public boolean usesClip() { return mode == MODE_FRAME || mode == MODE_CLIP; }

    /** Подпись клипа: имя анимации или клип самого NPC. */
    public String clipLabel() { return animation == null || animation.isBlank() ? "клип самого NPC" : animation; }

    /** Кадрирование «весь рост». */
    public void framingFull() { zoom = 1.0f; crop = -0.15f; }

    /** Кадрирование «пояс» — стандартное. */
    public void framingWaist() { zoom = 2.6f; crop = 0.9f; }

    /**
     * The copy is field by field, and the animation string is shared between both instances
     * because strings cannot change.
     */
    public PortraitData copy() {
        PortraitData c = new PortraitData();
        c.mode = mode; c.animation = animation;
        c.frameTick = frameTick; c.animSpeed = animSpeed; c.animLoop = animLoop;
        c.zoom = zoom; c.crop = crop; c.yaw = yaw; c.pitch = pitch; c.followMouse = followMouse;
        c.breastPhysics = breastPhysics;
        return c;
    }
}
