/*
 * Holds an NPC's items as string ids in seven numbered slots, plus a pose for the main-hand,
 * off-hand and head slots. The slot constants drive every switch, and copy and lerp build new
 * instances. No switch rejects slot numbers outside 0–6; each one falls back to the main hand.
 */
package pro.lordara.lovsplayer.npc;

/** Снаряжение NPC по слотам (вещь по id + поза предмета). */
public class NpcEquipment {

    public static final int MAIN = 0, OFF = 1, HEAD = 2, HELMET = 3, CHEST = 4, LEGS = 5, BOOTS = 6;
    public static final int SLOTS = 7;

    /** Id предмета в слоте или "". */
    public String mainHand = "", offHand = "", head = "";
    public String helmet = "", chestplate = "", leggings = "", boots = "";
    /** Позы предметов в главной руке, левой руке и на голове. */
    public ItemPose mainPose = new ItemPose(), offPose = new ItemPose(), headPose = new ItemPose();

    /**
     * Strings are immutable, so they are shared. Poses go through pose(), so a null pose field
     * becomes a fresh default pose instead of being copied as null.
     */
    public NpcEquipment copy() {
        NpcEquipment c = new NpcEquipment();
        c.mainHand = mainHand; c.offHand = offHand; c.head = head;
        c.helmet = helmet; c.chestplate = chestplate; c.leggings = leggings; c.boots = boots;
        c.mainPose = pose(MAIN).copy();
        c.offPose = pose(OFF).copy();
        c.headPose = pose(HEAD).copy();
        return c;
    }

    public static NpcEquipment lerp(NpcEquipment a, NpcEquipment b, float t) {
        // Предметы дискретны: до конца перехода берём их из a, плавно меняем только позы.
        if (t >= 1f) return b.copy();
        NpcEquipment r = new NpcEquipment();
        r.mainHand = a.mainHand; r.offHand = a.offHand; r.head = a.head;
        r.helmet = a.helmet; r.chestplate = a.chestplate; r.leggings = a.leggings; r.boots = a.boots;
        r.mainPose = ItemPose.lerp(a.pose(MAIN), b.pose(MAIN), t);
        r.offPose = ItemPose.lerp(a.pose(OFF), b.pose(OFF), t);
        r.headPose = ItemPose.lerp(a.pose(HEAD), b.pose(HEAD), t);
        return r;
    }

    /**
     * Any slot number not listed, such as 7 or -1, reads the main-hand id.
     */
    public String id(int slot) {
        switch (slot) {
            case OFF: return offHand;
            case HEAD: return head;
            case HELMET: return helmet;
            case CHEST: return chestplate;
            case LEGS: return leggings;
            case BOOTS: return boots;
            default: return mainHand;
        }
    }

    /**
     * Unknown slot numbers write into mainHand.
     */
    public void setId(int slot, String id) {
        switch (slot) {
            case OFF: offHand = id; break;
            case HEAD: head = id; break;
            case HELMET: helmet = id; break;
            case CHEST: chestplate = id; break;
            case LEGS: leggings = id; break;
            case BOOTS: boots = id; break;
            default: mainHand = id; break;
        }
    }

    /**
     * Armor slots and unknown slots get the main-hand pose. A null field is replaced by a new
     * default pose on first access, so this never returns null.
     */
    public ItemPose pose(int slot) {
        switch (slot) {
            case OFF: return offPose == null ? (offPose = new ItemPose()) : offPose;
            case HEAD: return headPose == null ? (headPose = new ItemPose()) : headPose;
            default: return mainPose == null ? (mainPose = new ItemPose()) : mainPose;
        }
    }

    /**
     * True exactly for the slots that pose() gives their own pose.
     */
    public static boolean posable(int slot) { return slot == MAIN || slot == OFF || slot == HEAD; }

    /**
     * Unknown slots get the right-hand label, matching the main-hand fallback in id().
     */
    public static String slotName(int slot) {
        switch (slot) {
            case OFF: return "Левая рука";
            case HEAD: return "На голове";
            case HELMET: return "Шлем";
            case CHEST: return "Нагрудник";
            case LEGS: return "Поножи";
            case BOOTS: return "Ботинки";
            default: return "Правая рука";
        }
    }

    public static String slotShort(int slot) {
        switch (slot) {
            case OFF: return "лев";
            case HEAD: return "верх";
            case HELMET: return "шлем";
            case CHEST: return "грудь";
            case LEGS: return "ноги";
            case BOOTS: return "боты";
            default: return "прав";
        }
    }

    /**
     * Counts only the hand and head slots; armor is checked by anyArmor.
     */
    public boolean any() { return !isBlank(mainHand) || !isBlank(offHand) || !isBlank(head); }
    public boolean anyArmor() {
        return !isBlank(helmet) || !isBlank(chestplate) || !isBlank(leggings) || !isBlank(boots);
    }
    /**
     * Null and whitespace-only ids both count as an empty slot.
     */
    private static boolean isBlank(String s) { return s == null || s.isBlank(); }
}
