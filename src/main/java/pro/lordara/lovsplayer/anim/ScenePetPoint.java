/*
 * Describes a petting point in a scene: when it triggers, where on a bone surface the hand goes,
 * the stroke shape and how far the right arm may bend. normalize clamps every field to its allowed
 * range, forces petting and surface on, and migrates older data by strokeVersion. apply bends a
 * pose's right arm and forearm by a normalized input, and the nested Hold counts how long input
 * has been held without a gap.
 */
package pro.lordara.lovsplayer.anim;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pro.lordara.lovsplayer.adornments.AdornmentProject;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;

public final class ScenePetPoint {
    public String id = "";
    public boolean repeat;
    public int tick;

    public boolean petting = true;
    /**
     * Only 1 means two-handed; normalize turns any other value into 0.
     */
    public int mode;

    public boolean twoHanded() {
        return mode == 1;
    }

    public String label() {
        return twoHanded() ? "Две руки · поглаживание + сжатие" : "Поглаживание";
    }

    public boolean surface = true;
    public boolean anchored;
    /** Версия формата; normalize переносит значения старых версий. */
    public int strokeVersion;

    public float anchorX;
    public float anchorY;
    public float anchorZ;

    public String target = "";
    public String bone = "body";
    public int face;
    public float u = .5f;
    public float v = .5f;
    public float area = 24f;
    public float radius = 3f;
    public float depth = .45f;
    public float reachLimit = 170f;

    /** Предельные углы отклонения руки в градусах. */
    public float yawLimit = 18f;
    public float pitchLimit = 14f;
    public float elbowLimit = 10f;
    /**
     * Largest tick gap that still counts as the same hold.
     */
    private static final int HOLD_BREAK = 8;

    public void normalize(int duration) {
        // Keeps tick inside the clip: duration 100 turns tick 150 into 99, and duration 0 or less
        // forces 0.
        tick = Math.max(0, Math.min(Math.max(0, duration - 1), tick));
        yawLimit = limit(yawLimit, 18f);
        pitchLimit = limit(pitchLimit, 14f);
        elbowLimit = limit(elbowLimit, 10f);
        petting = true;
        surface = true;
        mode = mode == 1 ? 1 : 0;
        // Version 0 data gets the current area and reach; version 1 then has the old radius 1.5
        // and depth .18 defaults replaced by 3 and .45, while other custom values stay.
        if (strokeVersion < 1) {
            area = 24; reachLimit = 170; strokeVersion = 1;
        }
        if (strokeVersion < 2) {
            if (Math.abs(radius - 1.5f) < .001f) radius = 3;
            if (Math.abs(depth - .18f) < .001f) depth = .45f;
            strokeVersion = 2;
        }
        // Null or over-long ids are emptied rather than truncated, as target is below.
        if (id == null || id.length() > 64) id = "";
        // Unknown bones fall back to body.
        if (!Arrays.asList(AdornmentProject.BONES).contains(bone)) bone = "body";
        face = Math.max(0, Math.min(3, face));
        // Non-finite values take the fallback, others are clamped: u 1.7 becomes 1, NaN becomes
        // .5.
        u = finite(u, .5f, 0, 1); v = finite(v, .5f, 0, 1);
        area = finite(area, 24, 4, 64);
        radius = finite(radius, 3, .5f, 4);
        depth = finite(depth, .45f, 0, .75f);
        reachLimit = finite(reachLimit, 170, 10, 180);
        anchorX = finite(anchorX, 0, -64, 64);
        anchorY = finite(anchorY, 0, -64, 64);
        anchorZ = finite(anchorZ, 0, -64, 64);
        if (target == null) target = "";
        if (target.length() > 64) target = "";
    }

    private static float finite(float value, float fallback, float min, float max) {
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    /**
     * All three arm limits share one range of 0 to 45 degrees.
     */
    private static float limit(float value, float fallback) {
        return Float.isFinite(value) ? Math.max(0, Math.min(45, value)) : fallback;
    }

    public ScenePetPoint copy() {
        ScenePetPoint result = new ScenePetPoint();
        // Field-by-field copy; a new field must be added here or copies will lose it.
        result.id = id; result.repeat = repeat; result.tick = tick;
        result.petting = petting;
        result.yawLimit = yawLimit; result.pitchLimit = pitchLimit; result.elbowLimit = elbowLimit;
        result.mode = mode;
        result.surface = surface; result.strokeVersion = strokeVersion;
        result.anchored = anchored; result.anchorX = anchorX;
        result.anchorY = anchorY; result.anchorZ = anchorZ;
        result.target = target; result.bone = bone; result.face = face;
        result.u = u; result.v = v; result.area = area;
        result.radius = radius; result.depth = depth; result.reachLimit = reachLimit;
        return result;
    }

    /** Отклоняет правую руку по вводу x, y в пределах угловых лимитов. */
    public Map<String, BoneTransform> apply(Map<String, BoneTransform> source, float x, float y) {
        // NaN or infinite input becomes 0 and the rest is clamped to -1..1.
        x = Float.isFinite(x) ? Math.max(-1, Math.min(1, x)) : 0;
        y = Float.isFinite(y) ? Math.max(-1, Math.min(1, y)) : 0;
        // Map and both arm transforms are copied, so the source pose stays untouched and only the
        // two right-arm entries are replaced.
        HashMap<String, BoneTransform> pose = new HashMap<>(source);
        BoneTransform arm = source.getOrDefault("right_arm", new BoneTransform()).copy();
        BoneTransform forearm = source.getOrDefault("right_forearm", new BoneTransform()).copy();
        // With default limits, x 1 and y -0.5 add 18 to arm yaw, -7 to arm pitch and -5 to forearm
        // pitch before NpcBone clamping.
        arm.ry += x * yawLimit;
        arm.rx += y * pitchLimit;
        forearm.rx += y * elbowLimit;
        pose.put("right_arm", NpcBone.RIGHT_ARM.clamped(arm));
        pose.put("right_forearm", NpcBone.RIGHT_FOREARM.clamped(forearm));
        return pose;
    }

    /** Считает непрерывное удержание; разрыв дольше HOLD_BREAK тиков начинает отсчёт заново. */
    public static final class Hold {
        /**
         * Long.MIN_VALUE marks no hold in progress.
         */
        private long since = Long.MIN_VALUE;
        private long last = Long.MIN_VALUE;

        public void input(long now, boolean active) {
            if (!active) { reset(); return; }
            // Restarts the count after a gap over 8 ticks or when time runs backwards: last input
            // at 10 and next at 20 sets since to 20.
            if (since == Long.MIN_VALUE || now < last || now - last > HOLD_BREAK) since = now;
            last = now;
        }

        public int ticks(long now) {
            // A stale hold reads as 0; otherwise ticks since start, capped at 100, so input every
            // tick from 0 makes complete true at 100.
            return since == Long.MIN_VALUE || now < last || now - last > HOLD_BREAK
                ? 0 : (int)Math.min(100, Math.max(0, now - since));
        }

        public boolean complete(long now) { return ticks(now) >= 100; }
        public void reset() { last = since = Long.MIN_VALUE; }
    }
}
