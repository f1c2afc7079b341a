/*
 * Holds one animation keyframe: its tick, optional equipment and motion, and a per-bone pose map.
 */
package pro.lordara.lovsplayer.anim;

import java.util.HashMap;
import java.util.Map;

import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcEquipment;

public class Keyframe {
    public int tick;
    public NpcEquipment items;
    public ActorMotion motion;
    public Map<String, BoneTransform> pose = new HashMap<>();

    public Keyframe() {
    }

    /**
     * Copies each transform so later edits to this keyframe never reach the caller's map; items
     * and motion stay null.
     */
    public Keyframe(int tick, Map<String, BoneTransform> pose) {
        this.tick = tick;
        this.pose = new HashMap<>();
        pose.forEach((bone, transform) -> this.pose.put(bone, transform.copy()));
    }
}
