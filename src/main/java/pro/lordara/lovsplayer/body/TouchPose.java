/*
 * Builds adjusted bone-rotation maps for touch reactions. Each method returns base itself when its
 * amount is negligible; otherwise it returns a new HashMap copied from base with a few bones
 * changed. rotate adds offsets and toward blends toward targets by a factor, and both pass the
 * result through the bone's clamped. A negative side selects right_ bones and any other value
 * selects left_.
 */
package pro.lordara.lovsplayer.body;

import java.util.HashMap;
import java.util.Map;

import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;

public final class TouchPose {
    public static Map<String, BoneTransform> apply(Map<String, BoneTransform> base, int region,
                                                   int side, float x, float y, float z) {
        // Only regions 0 and 4 return base itself; other unhandled regions return an unchanged
        // copy.
        if (region == 0 || region == 4) return base;
        Map<String, BoneTransform> applied = new HashMap<>(base);
        String prefix = side < 0 ? "right_" : "left_";
        if (region == 1 || region == 2) {
            float lift = Math.max(0, -y);
            // Example: region 2, y −0.5, x 0.2, z −0.1 give lift 0.5 and bend 23 + 1.6 + 1.2 =
            // 25.8 for the forearm.
            float bend = lift * (region == 2 ? 46 : 24) + Math.abs(x) * 8 + Math.max(0, -z) * 12;
            rotate(applied, prefix + "arm", z * 16 - lift * 30, 0, -x * 23);
            rotate(applied, prefix + "forearm", -bend, 0, 0);
        } else if (region == 5 || region == 6) {
            float lift = Math.max(0, -y);
            rotate(applied, prefix + "leg", z * 15 - lift * 36, 0, -x * 18);
            rotate(applied, prefix + "shin",
                lift * (region == 6 ? 58 : 38) + Math.abs(x) * 8 + Math.max(0, z) * 12, 0, 0);
        } else if (region == 3) {
            rotate(applied, "body", y * 2 - z * 2, 0, x * 3);
        }
        return applied;
    }

    public static Map<String, BoneTransform> pet(Map<String, BoneTransform> base, float excitement, float x, float y) {
        excitement = Math.max(0, Math.min(1, excitement));
        if (excitement < 0.001f) return base;
        Map<String, BoneTransform> out = new HashMap<>(base);
        toward(out, "body", 5, 0, 0, excitement);
        toward(out, "chest", -3, 0, 0, excitement);
        for (int side : new int[] {-1, 1}) {
            String prefix = side < 0 ? "right_" : "left_";
            // Targets are mirrored by the side sign, so both arms reach matching poses.
            toward(out, prefix + "arm", -32 + y * 2, 12 * side, 10 * side, excitement);
            toward(out, prefix + "forearm", -128 + side * x * 3, 0, -12 * side, excitement);
        }
        return out;
    }

    public static Map<String, BoneTransform> startled(Map<String, BoneTransform> base, float amount, float flinch) {
        amount = Math.max(0, Math.min(1, amount));
        if (amount < 0.001f) return base;
        Map<String, BoneTransform> out = new HashMap<>(base);
        rotate(out, "body", -5 * amount, 0, 0);
        // flinch is not clamped, unlike amount, so it scales the chest and arm offsets directly.
        rotate(out, "chest", 2 * flinch, 0, 0);
        for (int direction : new int[] {-1, 1}) {
            String prefix = direction < 0 ? "right_" : "left_";
            rotate(out, prefix + "arm", -12 * amount - 4 * flinch, 0, 5 * direction * amount);
            toward(out, prefix + "forearm", -128, 0, 0, amount);
        }
        return out;
    }

    public static Map<String, BoneTransform> handInvitation(Map<String, BoneTransform> base, float amount, int side,
            boolean walking) {
        amount = Math.max(0, Math.min(1, amount));
        if (amount < 0.001f) return base;
        Map<String, BoneTransform> out = new HashMap<>(base);
        String prefix = side < 0 ? "right_" : "left_";
        // While walking, body and head stay untouched and the arm targets are smaller.
        if (!walking) {
            rotate(out, "body", 6 * amount, 0, 3 * side * amount);
            rotate(out, "head", 4 * amount, 0, -5 * side * amount);
        }
        toward(out, prefix + "arm", walking ? -12 : -25, 0, walking ? -12 * side : -8 * side, amount);
        toward(out, prefix + "forearm", walking ? -12 : -65, 0, 0, amount);
        return out;
    }

    /**
     * A factor of 0 keeps the current value and 1 reaches the target. A missing id starts from a
     * new BoneTransform, and the bone is looked up by NpcBone.byId.
     */
    private static void toward(Map<String, BoneTransform> out, String id, float rx, float ry, float rz, float factor) {
        BoneTransform current = out.getOrDefault(id, new BoneTransform()).copy();
        current.rx += (rx - current.rx) * factor;
        current.ry += (ry - current.ry) * factor;
        current.rz += (rz - current.rz) * factor;
        out.put(id, NpcBone.byId(id).clamped(current));
    }

    private static void rotate(Map<String, BoneTransform> out, String id, float rx, float ry, float rz) {
        BoneTransform current = out.getOrDefault(id, new BoneTransform()).copy();
        current.rx += rx; current.ry += ry; current.rz += rz;
        // Only ids found among NpcBone.values() are written back; other ids leave the map
        // unchanged.
        for (NpcBone bone : NpcBone.values()) if (bone.id.equals(id)) {
            out.put(id, bone.clamped(current)); return;
        }
    }
}
