/*
 * Holds one NPC animation clip as a set of timed tracks and samples them at a fractional tick:
 * bone-pose keyframes with optional motion and items, face keys, winks, eye glow, blush, scale
 * keys, cues, touch points and grip keys. Every sampler first maps the tick onto the timeline.
 * With a valid scene loop, playback runs straight to the loop end and then wraps between loop
 * start and end; with looping alone it wraps over the whole duration; otherwise it holds the last
 * key. Pose sampling can also run an entry phase for the first entryTicks and then blend from a
 * captured transitionPose. Clips round-trip through Gson, and fromJson repairs whatever it reads,
 * so copy() also yields a normalized clip.
 */
package pro.lordara.lovsplayer.anim;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

import pro.lordara.lovsplayer.adornments.AdornmentGripKey;
import pro.lordara.lovsplayer.body.BodyRuntime;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.BoneTransformAdapter;
import pro.lordara.lovsplayer.npc.NpcBone;
import pro.lordara.lovsplayer.npc.NpcEquipment;

/**
 * Every public field is part of the JSON form, because Gson serializes the whole object in toJson
 * and fills it back in fromJson.
 */
public class NpcAnimation {
    /**
     * Both serializers register the same BoneTransformAdapter, so compact and pretty output are
     * read back identically by fromJson.
     */
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder()
            .registerTypeAdapter(BoneTransform.class, new BoneTransformAdapter())
            .create();
    private static final com.google.gson.Gson PRETTY = new com.google.gson.GsonBuilder()
            .registerTypeAdapter(BoneTransform.class, new BoneTransformAdapter())
            .setPrettyPrinting()
            .create();
    /**
     * Stands in for any bone missing from a keyframe or pose map, so interpolation always has both
     * ends.
     */
    private static final BoneTransform IDENTITY = new BoneTransform();

    /**
     * One blink of a single eye: it starts at tick, lasts duration ticks (default 8) and applies
     * only to the eye index passed to wink().
     */
    public static class Wink {
        public int tick;
        public int eye;
        public int duration = 8;
    }

    public List<Wink> winks = new ArrayList<>();

    /**
     * Returns how closed the given eye is, from 0 to 1, taking the strongest of all winks that
     * cover the tick; winks with a duration under 1 are ignored.
     */
    public float wink(float tick, boolean loop, int eye) {
        if (winks == null) return 0.0f;
        float result = 0.0f;
        if (loop && hasSceneLoop()) tick = (float)sceneLoopTime(tick);
        for (Wink key : winks) {
            if (key == null || key.eye != eye || key.duration < 1) continue;
            float elapsed = tick - key.tick;
            // A double modulo maps negative offsets into [0, duration), so a wink near the clip
            // end carries over the loop seam: with key.tick 38, tick 5 and duration 40, elapsed
            // goes from -33 to 7.
            if (loop && !hasSceneLoop() && duration > 0) elapsed = ((elapsed % duration) + duration) % duration;
            if (elapsed < 0.0f || elapsed >= key.duration) continue;
            float progress = elapsed / key.duration;
            // Веко закрывается за первые 30% подмигивания и открывается за оставшиеся 70%.
            float amount = progress < 0.3f ? progress / 0.3f : 1.0f - (progress - 0.3f) / 0.7f;
            // Overlapping winks on the same eye are not summed; the larger value wins, so the
            // result stays within [0, 1].
            result = Math.max(result, amount * amount * (3.0f - 2.0f * amount));
        }
        return result;
    }

    /**
     * A face keyframe. sampleFace interpolates the numeric fields and clamps them: left, right,
     * open and squint to [0, 1]; x, y, smile and brow to [-1, 1]; head angles to ±90. The boolean
     * flags are stepped, not blended.
     */
    public static class FaceKey {
        public int tick;
        public float left;
        public float right;
        public float x;
        public float y;
        public float headYaw;
        public float headPitch;
        public boolean aimHead;
        public boolean facialKey;
        public boolean manualMouth;
        public float open;
        public float smile;
        public float brow;
        public float squint;
    }

    public List<SceneCue> cues = new ArrayList<>();
    public List<SceneEyeGlow> eyeGlow = new ArrayList<>();
    public List<SceneEyeGlow> blush = new ArrayList<>();

    public boolean sharedEyeGlow = true;
    public boolean eyeGlowClockOnly;

    /** Первая точка касания; используется, если список petPoints не задан. */
    public ScenePetPoint petPoint;

    /** Точки касания, не больше 32. */
    public List<ScenePetPoint> petPoints;

    /**
     * Eye glow and blush share one sampler and differ only in which track they read.
     */
    public float eyeGlow(double tick, boolean loop) {
        return faceEffect(eyeGlow, tick, loop);
    }

    public float blush(double tick, boolean loop) {
        return faceEffect(blush, tick, loop);
    }

    private float faceEffect(List<SceneEyeGlow> source, double tick, boolean loop) {
        // Returns NaN, not 0, when the track is null or empty, so an absent track stays distinct
        // from a sampled zero.
        if (source == null || source.isEmpty()) return Float.NaN;
        // The scene loop takes precedence over whole-clip wrapping; the same order is used in
        // sampleFace, actorScaleAt and sample.
        if (loop && hasSceneLoop()) tick = sceneLoopTime(tick);
        else if (loop && duration > 0) tick = ((tick % duration) + duration) % duration;
        return SceneEyeGlow.sample(source, tick);
    }

    public List<ScenePetPoint> touchPoints() {
        // A non-null petPoints list wins even when it is empty; only a null list falls back to the
        // single petPoint, and with neither set the result is an empty immutable list.
        return petPoints != null ? petPoints : petPoint == null ? List.of() : List.of(petPoint);
    }

    /**
     * Stores copies of the given points and drops null entries; passing null clears the list. The
     * list is then normalized.
     */
    public void setTouchPoints(List<ScenePetPoint> points) {
        petPoints = new ArrayList<>();
        if (points != null) for (ScenePetPoint point : points)
            if (point != null) petPoints.add(point.copy());
        normalizeTouchPoints();
    }

    /** Даёт всем точкам уникальные id и упорядочивает их по тику. */
    public void normalizeTouchPoints() {
        // When no list exists yet, it is seeded from the single petPoint, so older data keeps its
        // one touch point.
        if (petPoints == null) petPoints = new ArrayList<>(petPoint == null ? List.of() : List.of(petPoint));
        petPoints.removeIf(point -> point == null);
        // The cap keeps the first 32 points in stored order, before they are sorted by tick.
        if (petPoints.size() > 32) petPoints = new ArrayList<>(petPoints.subList(0, 32));
        java.util.Set<String> ids = new java.util.HashSet<>();
        int generated = 0;
        for (ScenePetPoint point : petPoints) {
            // Each point is normalized against the current duration before its id is checked.
            point.normalize(duration);
            // A blank id, or one already used by an earlier point, is replaced by a name-based
            // UUID. That makes the result repeatable: the counter and tick form the key, and the
            // retry suffix rises until the UUID is unused.
            if (point.id.isBlank() || !ids.add(point.id)) {
                String key = "scene-touch:" + generated++ + ":" + point.tick;
                int retry = 0;
                do point.id = java.util.UUID.nameUUIDFromBytes((key + ":" + retry++)
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
                while (!ids.add(point.id));
            }
        }
        // List.sort is stable, so points with equal ticks keep their relative order.
        petPoints.sort(Comparator.comparingInt(point -> point.tick));
        // petPoint mirrors the earliest point after sorting, so the touchPoints fallback and the
        // list agree.
        petPoint = petPoints.isEmpty() ? null : petPoints.getFirst();
    }

    public List<AdornmentGripKey> adornmentKeys = new ArrayList<>();

    public List<FaceKey> faceKeys = new ArrayList<>();

    /**
     * Finds the nearest key at or before the tick and the nearest at or after it. Before the first
     * key it returns null; after the last key it holds that key. Example with keys at 10 and 20:
     * tick 15 gives amount 0.5, and tick 12 gives 0.2, or 0.104 once smoothed.
     */
    public FaceKey sampleFace(float tick, boolean loop) {
        if (faceKeys == null || faceKeys.isEmpty()) return null;
        if (loop && hasSceneLoop()) tick = (float)sceneLoopTime(tick);
        else if (loop && duration > 0) tick = ((tick % duration) + duration) % duration;
        FaceKey before = null;
        FaceKey after = null;
        for (FaceKey key : faceKeys) {
            if (key == null) continue;
            if (key.tick <= tick && (before == null || key.tick > before.tick)) before = key;
            if (key.tick >= tick && (after == null || key.tick < after.tick)) after = key;
        }
        if (before == null) return null;
        if (after == null) after = before;
        // An exact hit selects the same key as both ends, and this check avoids dividing by zero.
        float amount = after.tick == before.tick ? 0.0f : (tick - before.tick) / (after.tick - before.tick);
        if (smooth) amount = amount * amount * (3.0f - 2.0f * amount);
        // The result keeps tick 0; closeSceneLoop sets its tick before storing it.
        FaceKey result = new FaceKey();
        result.left = Mth.clamp(Mth.lerp(amount, before.left, after.left), 0.0f, 1.0f);
        result.right = Mth.clamp(Mth.lerp(amount, before.right, after.right), 0.0f, 1.0f);
        result.x = Mth.clamp(Mth.lerp(amount, before.x, after.x), -1.0f, 1.0f);
        result.y = Mth.clamp(Mth.lerp(amount, before.y, after.y), -1.0f, 1.0f);
        result.facialKey = before.facialKey;
        result.manualMouth = before.manualMouth;
        result.open = pro.lordara.lovsplayer.facial.FacialData.clamp(Mth.lerp(amount, before.open, after.open), 0.0f, 1.0f);
        result.smile = pro.lordara.lovsplayer.facial.FacialData.clamp(Mth.lerp(amount, before.smile, after.smile), -1.0f, 1.0f);
        result.brow = pro.lordara.lovsplayer.facial.FacialData.clamp(Mth.lerp(amount, before.brow, after.brow), -1.0f, 1.0f);
        result.squint = pro.lordara.lovsplayer.facial.FacialData.clamp(Mth.lerp(amount, before.squint, after.squint), 0.0f, 1.0f);
        result.aimHead = before.aimHead;
        result.headYaw = Mth.clamp(Mth.lerp(amount, before.headYaw, after.headYaw), -90.0f, 90.0f);
        result.headPitch = Mth.clamp(Mth.lerp(amount, before.headPitch, after.headPitch), -90.0f, 90.0f);
        return result;
    }

    public String name = "unnamed";
    public boolean bedRelative = false;
    public boolean smooth = false;

    /** Плавный переход от снимка позы transitionPose к позе клипа. */
    public float transitionTicks;
    /**
     * Offset subtracted from the sample tick before blending; withTransition resets it to 0, so
     * the blend runs from the start of the clip.
     */
    public float transitionStart;

    public Map<String, BoneTransform> transitionPose;
    /**
     * When positive, sample and sampleMotion hand ticks in [0, entryTicks) to AnimationEntry
     * instead of the keyframes.
     */
    public int entryTicks = 0;
    public Map<String, BoneTransform> entryPoseVelocity;
    public ActorMotion entryMotionVelocity;

    /**
     * Works on a JSON round-trip copy, so this clip is left untouched. The pose is deep-copied,
     * and a negative tick count becomes 0, which turns the blend off.
     */
    public NpcAnimation withTransition(Map<String, BoneTransform> pose, float ticks) {
        NpcAnimation result = copy();
        result.transitionPose = deepCopy(pose);
        result.transitionStart = 0; result.transitionTicks = Math.max(0, ticks);
        return result;
    }

    /**
     * Outside the window, or with no captured pose, the target map is returned as it is. Inside
     * it, every NpcBone is eased with smoothstep from the captured pose toward the target, so keys
     * that are not bone ids are left out of the blended map.
     */
    private Map<String, BoneTransform> blendEntry(Map<String, BoneTransform> target, double tick) {
        tick -= transitionStart;
        if (transitionPose == null || transitionTicks <= 0.0f || tick >= transitionTicks) return target;
        // Only the lower bound needs clamping, because the early return already guarantees tick <
        // transitionTicks.
        float amount = (float)Math.max(0.0, tick / transitionTicks);
        amount = amount * amount * (3.0f - 2.0f * amount);
        Map<String, BoneTransform> result = new HashMap<>();
        for (NpcBone bone : NpcBone.values()) {
            BoneTransform from = transitionPose.getOrDefault(bone.id, IDENTITY);
            BoneTransform to = target.getOrDefault(bone.id, IDENTITY);
            BoneTransform mixed = BoneTransform.lerp(from, to, amount);
            // Rotations are redone along the shortest arc: from 170 to -170, wrapDegrees gives
            // +20, so halfway is 180 rather than the 0 that a plain lerp would give.
            mixed.rx = from.rx + Mth.wrapDegrees(to.rx - from.rx) * amount;
            mixed.ry = from.ry + Mth.wrapDegrees(to.ry - from.ry) * amount;
            mixed.rz = from.rz + Mth.wrapDegrees(to.rz - from.rz) * amount;
            result.put(bone.id, mixed);
        }
        return result;
    }

    public boolean withItems = false;
    /**
     * Kept above lastTick() by fromJson, fixDuration and putFrame, so every keyed tick lies inside
     * [0, duration).
     */
    public int duration = 40;
    /**
     * Must stay sorted by ascending tick; the segment search in the samplers depends on that
     * order.
     */
    public List<Keyframe> frames = new ArrayList<>();

    public String rootPivot;
    /**
     * -1 means no loop start. fixSceneLoop resets out-of-range values to -1, and hasSceneLoop
     * needs both markers valid.
     */
    public int sceneLoopStart = -1;

    public boolean continuousAction;
    public ActorMotion approachPoint;
    public SceneGuest sceneGuest;
    public SceneGuest sceneCopy;
    public int copyTrackVersion;

    public int sceneHeartTick = -1;
    public long sceneHeartEpoch = -1;
    public boolean sceneHeartBody;
    public Float sceneScale;
    public List<SceneScaleKey> scaleKeys = new ArrayList<>();
    public boolean headKeysOnly;

    public boolean hasScaleKeys() { return scaleKeys != null && !scaleKeys.isEmpty(); }

    /**
     * Without scale keys, it falls back to the clip's fixed scale, or to the caller's fallback
     * when that is unset.
     */
    public float actorScaleAt(float fallback, double tick, boolean loop) {
        if (!hasScaleKeys()) return actorScale(fallback);
        if (loop && hasSceneLoop()) tick = sceneLoopTime(tick);
        else if (loop && duration > 0) tick = ((tick % duration) + duration) % duration;
        return SceneScaleKey.sample(scaleKeys, fallback, tick);
    }

    public float actorScale(float fallback) {
        // A missing or non-finite scale yields the fallback; any other value is clamped to [0.1,
        // 8].
        return sceneScale != null && Float.isFinite(sceneScale)
                ? Mth.clamp(sceneScale, 0.1f, 8.0f) : fallback;
    }

    /**
     * Gives the first loop-end boundary strictly after the tick. Example with loop 10..30: tick 20
     * gives 30, tick 45 gives 50, and tick 50 gives 70. Without a loop, the exit is the clip
     * duration.
     */
    public double nextActionExit(double tick) {
        if (!hasSceneLoop()) return duration;
        if (tick < sceneLoopEnd) return sceneLoopEnd;
        double span = sceneLoopEnd - sceneLoopStart;
        return sceneLoopEnd + (Math.floor((tick - sceneLoopEnd) / span) + 1) * span;
    }

    /**
     * Makes the seam match by writing the pose, motion, items and face sampled at loop start into
     * keys at loop end. All four are sampled first, because putFrame replaces the frame and could
     * change what later samples see.
     */
    public void closeSceneLoop() {
        if (!hasSceneLoop()) return;
        Map<String, BoneTransform> pose = sample(sceneLoopStart, false);
        ActorMotion motion = sampleMotion(sceneLoopStart, false);
        NpcEquipment items = sampleItems(sceneLoopStart, false);
        FaceKey face = sampleFace(sceneLoopStart, false);
        putFrame(sceneLoopEnd, pose, motion);
        // putFrame builds a new Keyframe without items, so the sampled items are attached here
        // afterwards.
        for (Keyframe frame : frames) {
            if (frame.tick == sceneLoopEnd) frame.items = items == null ? null : items.copy();
        }
        if (face != null) {
            face.tick = sceneLoopEnd;
            // Any existing face key at loop end is removed first, so the copied key is the only
            // one there.
            faceKeys.removeIf(key -> key.tick == sceneLoopEnd);
            faceKeys.add(face);
        }
    }

    /**
     * Returns the first problem found, checking the path before the pose. The thresholds are 0.01
     * summed position, 0.5 degrees yaw and 0.1 ground offset for motion, and 0.5 degrees per axis
     * and 0.1 summed offset for each bone. The messages are user-facing Russian text.
     */
    public String sceneLoopWarning() {
        if (!hasSceneLoop()) return "Цикл не задан — клип проиграется один раз";
        ActorMotion startMotion = sampleMotion(sceneLoopStart, false);
        ActorMotion endMotion = sampleMotion(sceneLoopEnd, false);
        float motionDifference = Math.abs(startMotion.x - endMotion.x)
                + Math.abs(startMotion.y - endMotion.y)
                + Math.abs(startMotion.z - endMotion.z);
        if (motionDifference > 0.01f
                || Math.abs(Mth.wrapDegrees(startMotion.yaw - endMotion.yaw)) > 0.5f
                || Math.abs(startMotion.groundOffset() - endMotion.groundOffset()) > 0.1f)
            return "Разрыв пути на стыке цикла";
        Map<String, BoneTransform> start = sample(sceneLoopStart, false);
        Map<String, BoneTransform> end = sample(sceneLoopEnd, false);
        for (NpcBone bone : NpcBone.values()) {
            BoneTransform from = start.getOrDefault(bone.id, IDENTITY);
            BoneTransform to = end.getOrDefault(bone.id, IDENTITY);
            if (Math.abs(Mth.wrapDegrees(from.rx - to.rx)) > 0.5f
                    || Math.abs(Mth.wrapDegrees(from.ry - to.ry)) > 0.5f
                    || Math.abs(Mth.wrapDegrees(from.rz - to.rz)) > 0.5f
                    || Math.abs(from.height - to.height)
                    + Math.abs(from.shiftX - to.shiftX)
                    + Math.abs(from.shiftZ - to.shiftZ) > 0.1f)
                return "Разрыв позы на стыке цикла";
        }
        // A loop ending at the very last tick leaves no frames for leaving the loop, so that case
        // is reported even when the seam matches.
        return sceneLoopEnd == duration ? "После конца цикла нет кадров выхода" : "Поза и путь на стыке совпадают";
    }

    /**
     * -1 means no join point; fixPlayerJoin resets values outside [0, duration) to -1.
     */
    public int playerJoinTick = -1;
    /**
     * When set, sceneLoopTime stops at loop end instead of wrapping.
     */
    public boolean holdSceneLoopEnd = false;

    public int sceneLoopEnd = -1;

    public Float sceneOffsetX;
    public Float sceneOffsetY;
    public Float sceneOffsetZ;
    public Float sceneOffsetYaw;

    /**
     * An origin counts only when all four parts are set.
     */
    public boolean hasSceneOrigin() {
        return sceneOffsetX != null && sceneOffsetY != null && sceneOffsetZ != null && sceneOffsetYaw != null;
    }

    public void setSceneOrigin(float x, float y, float z, float yaw) {
        sceneOffsetX = x;
        sceneOffsetY = y;
        sceneOffsetZ = z;
        // Yaw is wrapped into the ±180 range.
        sceneOffsetYaw = Mth.wrapDegrees(yaw);
    }

    public String toJson() { return GSON.toJson(this); }
    public String toPrettyJson() { return PRETTY.toJson(this); }

    /**
     * Never throws on bad input: null or empty text and any parse failure give a default clip, and
     * failures are logged. After parsing, null lists are replaced, list sizes are capped, and
     * duration is raised before the loop, join and grip-key checks run against it.
     */
    public static NpcAnimation fromJson(String json) {
        if (json == null || json.isEmpty()) return new NpcAnimation();
        try {
            NpcAnimation a = GSON.fromJson(json, NpcAnimation.class);
            if (a == null) return new NpcAnimation();
            if (a.frames == null) a.frames = new ArrayList<>();
            if (a.cues == null) a.cues = new ArrayList<>();
            a.cues.removeIf(cue -> cue == null);
            if (a.cues.size() > 128) a.cues = new ArrayList<>(a.cues.subList(0, 128));
            a.cues.forEach(SceneCue::normalize);
            if (a.faceKeys == null) a.faceKeys = new ArrayList<>();
            if (a.winks == null) a.winks = new ArrayList<>();
            a.eyeGlow = SceneEyeGlow.normalize(a.eyeGlow);
            a.blush = SceneEyeGlow.normalize(a.blush);
            a.scaleKeys = SceneScaleKey.normalize(a.scaleKeys);
            if (a.sceneScale != null)
                a.sceneScale = Float.isFinite(a.sceneScale) ? Mth.clamp(a.sceneScale, 0.1f, 8.0f) : null;
            // Frames without a pose are dropped, so later code can read frame.pose without null
            // checks.
            a.frames.removeIf(frame -> frame == null || frame.pose == null);
            // Duration is floored at 1 before the sort and fixes, because the wrap arithmetic
            // divides by it.
            if (a.duration < 1) a.duration = 1;
            a.sort();
            a.fixDuration();
            a.fixSceneLoop();
            a.fixPlayerJoin();
            // Слепок тела и точка появления живут и складываются только вместе.
            if (a.sceneGuest != null && (!a.sceneGuest.valid() || !a.sceneGuest.recoverSpawnPoint(a.entryTicks))) {
                a.sceneGuest = null;
            }
            // Копия существует только вместе с гостем.
            if (a.sceneCopy != null && (a.sceneGuest == null || !a.sceneCopy.valid())) a.sceneCopy = null;
            // Копия появляется не раньше исходного тела.
            if (a.sceneCopy != null) a.sceneCopy.joinTick = Math.max(a.sceneGuest.joinTick, a.sceneCopy.joinTick);
            a.normalizeTouchPoints();
            if (a.adornmentKeys == null) a.adornmentKeys = new ArrayList<>();
            // The lambda needs an effectively final copy; grip keys are checked against the
            // already fixed duration.
            final int keyLimit = a.duration;
            a.adornmentKeys.removeIf(key -> key == null || !key.valid(keyLimit));
            if (a.adornmentKeys.size() > 256) a.adornmentKeys = new ArrayList<>(a.adornmentKeys.subList(0, 256));
            return a;
        } catch (Exception e) {
            BodyRuntime.LOG.error("Битый JSON анимации, клип пропущен", e);
            return new NpcAnimation();
        }
    }

    public void sort() { frames.sort(Comparator.comparingInt(k -> k.tick)); }

    /**
     * Returns the latest tick used by any track. A cue covers tick + length - 1, so tick 10 with
     * length 5 gives 14. Winks count at least one tick, and glow and blush add their fade. The
     * copy's join tick counts only within [0, 1,000,000].
     */
    public int lastTick() {
        int last = frames.isEmpty() ? 0 : frames.get(frames.size() - 1).tick;
        if (cues != null) for (SceneCue cue : cues) if (cue != null)
            last = Math.max(last, cue.tick + cue.length - 1);
        if (faceKeys != null) for (FaceKey key : faceKeys) if (key != null) last = Math.max(last, key.tick);
        if (winks != null) for (Wink key : winks) if (key != null) last = Math.max(last, key.tick + Math.max(1, key.duration) - 1);
        if (eyeGlow != null) for (SceneEyeGlow key : eyeGlow) if (key != null) last = Math.max(last, key.tick + key.fadeTicks);
        if (blush != null) for (SceneEyeGlow key : blush) if (key != null) last = Math.max(last, key.tick + key.fadeTicks);
        if (scaleKeys != null) for (SceneScaleKey key : scaleKeys) if (key != null) last = Math.max(last, key.tick);
        if (sceneCopy != null && sceneCopy.joinTick >= 0 && sceneCopy.joinTick <= 1_000_000)
            last = Math.max(last, sceneCopy.joinTick);
        for (ScenePetPoint touch : touchPoints()) if (touch != null)
            last = Math.max(last, Math.min(Math.max(0, duration - 1), Math.max(0, touch.tick)));
        return last;
    }

    /**
     * Only grows: with lastTick 45 and duration 40, duration becomes 46. The loop and join markers
     * are re-checked afterwards.
     */
    public void fixDuration() { if (duration <= lastTick()) duration = lastTick() + 1; fixSceneLoop(); fixPlayerJoin(); }

    /** Не даёт укоротить клип так, чтобы его данные оказались за концом таймлайна. */
    public boolean setDuration(int value) {
        if (value <= lastTick()) return false;
        duration = Math.max(1, value);
        fixSceneLoop();
        fixPlayerJoin();
        return true;
    }

    /**
     * Each marker is reset to -1 on its own. Start must lie in [0, duration), end in (0,
     * duration], and end must exceed start: with duration 40, start 10 and end 5, only end is
     * cleared.
     */
    public void fixSceneLoop() {
        if (sceneLoopStart < 0 || sceneLoopStart >= duration) sceneLoopStart = -1;
        if (sceneLoopEnd <= 0 || sceneLoopEnd > duration) sceneLoopEnd = -1;
        if (sceneLoopStart >= 0 && sceneLoopEnd >= 0 && sceneLoopEnd <= sceneLoopStart) sceneLoopEnd = -1;
    }

    public boolean hasSceneLoop() {
        return sceneLoopStart >= 0 && sceneLoopEnd > sceneLoopStart && sceneLoopEnd <= duration;
    }

    public void fixPlayerJoin() {
        if (playerJoinTick < 0 || playerJoinTick >= duration) playerJoinTick = -1;
    }

    public boolean hasPlayerJoin() { return playerJoinTick >= 0 && playerJoinTick < duration; }

    /**
     * Ticks before loop end pass through unchanged; later ticks wrap into [start, end). With loop
     * 10..30, tick 45 becomes 10 + 35 % 20 = 25.
     */
    public double sceneLoopTime(double tick) {
        if (holdSceneLoopEnd && hasSceneLoop()) return Math.min(tick, sceneLoopEnd);
        if (!hasSceneLoop() || tick < sceneLoopEnd) return tick;
        double span = sceneLoopEnd - sceneLoopStart;
        return sceneLoopStart + (((tick - sceneLoopStart) % span) + span) % span;
    }

    public boolean isEmpty() { return frames.isEmpty(); }

    public boolean hasMotion() {
        for (Keyframe f : frames) if (f.motion != null) return true;
        return false;
    }

    /**
     * The items reference is attached as given and is not copied.
     */
    public void putFrame(int tick, Map<String, BoneTransform> pose, NpcEquipment items) {
        putFrame(tick, pose);
        for (Keyframe k : frames) if (k.tick == tick) { k.items = items; break; }
    }

    /**
     * Replaces any frame at the same tick with a deep copy of the pose, restores the sort order,
     * and extends duration when the tick reaches past the end.
     */
    public void putFrame(int tick, Map<String, BoneTransform> pose) {
        frames.removeIf(k -> k.tick == tick);
        frames.add(new Keyframe(tick, deepCopy(pose)));
        sort();
        if (tick >= duration) duration = tick + 1;
    }

    /**
     * The motion is copied, so later changes by the caller do not reach the stored frame.
     */
    public void putFrame(int tick, Map<String, BoneTransform> pose, ActorMotion motion) {
        putFrame(tick, pose);
        for (Keyframe k : frames) if (k.tick == tick) {
            k.motion = motion == null ? null : motion.copy(); break;
        }
    }

    /**
     * A null map gives an empty map, and null transforms are skipped.
     */
    private static Map<String, BoneTransform> deepCopy(Map<String, BoneTransform> src) {
        Map<String, BoneTransform> m = new HashMap<>();
        if (src != null) src.forEach((k, v) -> { if (v != null) m.put(k, v.copy()); });
        return m;
    }

    public void removeFrame(int tick) { frames.removeIf(k -> k.tick == tick); }

    /**
     * Appends the clip played backwards by mirroring each frame at tick t to 2 * duration - t,
     * then doubles the duration. Example with duration 40 and frames at 0, 10 and 40: only 10 maps
     * to 70. Tick 0 would land on 80 and tick 40 on itself, so both are skipped. Other tracks are
     * left as they are.
     */
    public void appendReversed() {
        if (frames.isEmpty()) return;
        sort();
        int len = duration;
        List<Keyframe> mirrored = new ArrayList<>();
        for (Keyframe k : frames) {
            int tick = len * 2 - k.tick;
            if (tick > len && tick < len * 2) {
                Keyframe mk = new Keyframe(tick, deepCopy(k.pose));
                mk.items = k.items == null ? null : k.items.copy();
                mk.motion = k.motion == null ? null : k.motion.copy();
                mirrored.add(mk);
            }
        }
        frames.addAll(mirrored);
        duration = len * 2;
        sort();
    }

    public Map<String, BoneTransform> sample(double tick, boolean loop) {
        // The entry phase passes the first frame's pose, the stored entry velocity, the pose at
        // entryTicks, and a velocity estimated from entryTicks to entryTicks + 1.
        if (entryTicks > 0 && tick >= 0 && tick < entryTicks && !frames.isEmpty()) {
            Map<String, BoneTransform> target = sample(entryTicks, false);
            return AnimationEntry.pose(frames.getFirst().pose, entryPoseVelocity, target,
                    AnimationEntry.velocity(target, sample(entryTicks + 1, false)), tick, entryTicks);
        }
        // The original tick is kept for blendEntry, so the transition follows real time even after
        // looping changes the tick.
        double entryTick = tick;
        Map<String, BoneTransform> out = new HashMap<>();

        if (frames.isEmpty()) return blendEntry(out, entryTick);
        if (frames.size() == 1) {
            frames.get(0).pose.forEach((k, v) -> out.put(k, v.copy()));
            return blendEntry(out, entryTick);
        }

        // Plain looping wraps over the whole duration. It adds a frame at duration with the first
        // pose, so the end eases back into the start, and a frame at 0 when the first key comes
        // later. Example with duration 40 and keys at 10 and 30: the path becomes 0, 10, 30, 40,
        // and tick 35 lands halfway back to the first pose.
        List<Keyframe> path = frames;
        if (loop && hasSceneLoop()) {
            tick = sceneLoopTime(tick);
        } else if (loop) {
            tick = ((tick % duration) + duration) % duration;
            Keyframe firstFrame = frames.get(0);
            Keyframe lastFrame = frames.get(frames.size() - 1);
            if (lastFrame.tick < duration || firstFrame.tick > 0) {
                path = new ArrayList<>(frames);
                boolean opens = lastFrame.tick < duration;
                if (opens) path.add(new Keyframe(duration, firstFrame.pose));
                if (firstFrame.tick > 0)
                    path.add(0, new Keyframe(0, opens ? firstFrame.pose : lastFrame.pose));
            }
        } else {
            // Without looping, ticks past the last key hold it. Ticks before the first key find no
            // segment, so the clamp to 0 below yields the first pose.
            tick = Math.min(tick, path.get(path.size() - 1).tick);
        }

        Keyframe prev = path.get(0), next = path.get(path.size() - 1);
        for (int i = 0; i < path.size() - 1; i++) {
            // Bounds are inclusive and the first match wins, so a tick equal to a key falls at the
            // end of the earlier segment, where t = 1 gives the same pose.
            if (tick >= path.get(i).tick && tick <= path.get(i + 1).tick) {
                prev = path.get(i);
                next = path.get(i + 1);
                break;
            }
        }

        double span = next.tick - prev.tick;
        double tDouble = span <= 0 ? 0 : (tick - prev.tick) / span;
        tDouble = Math.max(0, Math.min(1, tDouble));
        if (smooth) tDouble = tDouble * tDouble * (3.0 - 2.0 * tDouble);
        float t = (float) tDouble;

        // The result always holds every NpcBone, with missing bones read as identity.
        for (NpcBone b : NpcBone.values()) {
            BoneTransform a = prev.pose.getOrDefault(b.id, IDENTITY);
            BoneTransform c = next.pose.getOrDefault(b.id, IDENTITY);
            out.put(b.id, BoneTransform.lerp(a, c, t));
        }
        return blendEntry(out, entryTick);
    }

    /**
     * Follows the same timeline mapping and path building as sample. Frame motions may be null,
     * and ActorMotion.lerp receives them as they are.
     */
    public ActorMotion sampleMotion(double tick, boolean loop) {
        if (entryTicks > 0 && tick >= 0 && tick < entryTicks && !frames.isEmpty()) {
            return AnimationEntry.motion(frames.getFirst().motion, sampleMotion(entryTicks, false),
                    entryMotionVelocity, sampleMotion(entryTicks + 1, false), tick, entryTicks);
        }
        // An empty clip has a default motion, and a single frame without motion gives a new
        // default motion too.
        if (frames.isEmpty()) return new ActorMotion();
        if (frames.size() == 1) {
            ActorMotion motion = frames.get(0).motion;
            return motion == null ? new ActorMotion() : motion.copy();
        }

        List<Keyframe> path = frames;
        if (loop && hasSceneLoop()) {
            tick = sceneLoopTime(tick);
        } else if (loop) {
            tick = ((tick % duration) + duration) % duration;
            Keyframe firstFrame = frames.get(0);
            Keyframe lastFrame = frames.get(frames.size() - 1);
            if (lastFrame.tick < duration || firstFrame.tick > 0) {
                path = new ArrayList<>(frames);
                boolean opens = lastFrame.tick < duration;
                if (opens) {
                    Keyframe close = new Keyframe(duration, firstFrame.pose);
                    close.motion = firstFrame.motion == null ? null : firstFrame.motion.copy();
                    path.add(close);
                }
                if (firstFrame.tick > 0) {
                    Keyframe basis = opens ? firstFrame : lastFrame;
                    Keyframe open = new Keyframe(0, basis.pose);
                    open.motion = basis.motion == null ? null : basis.motion.copy();
                    path.add(0, open);
                }
            }
        } else {
            tick = Math.min(tick, path.get(path.size() - 1).tick);
        }

        Keyframe prev = path.get(0), next = path.get(path.size() - 1);
        for (int i = 0; i < path.size() - 1; i++) {
            if (tick >= path.get(i).tick && tick <= path.get(i + 1).tick) {
                prev = path.get(i); next = path.get(i + 1); break;
            }
        }
        double span = next.tick - prev.tick;
        double amount = span <= 0 ? 0.0 : (tick - prev.tick) / span;
        amount = Math.max(0, Math.min(1, amount));
        if (smooth) amount = amount * amount * (3.0 - 2.0 * amount);
        return ActorMotion.lerp(prev.motion, next.motion, (float)amount);
    }

    /**
     * Returns null unless items are enabled, and null when the earlier key has no items. When only
     * the later key lacks items, the earlier set is held rather than blended.
     */
    public NpcEquipment sampleItems(double tick, boolean loop) {
        if (!withItems || frames.isEmpty()) return null;
        if (frames.size() == 1) return frames.get(0).items == null ? null : frames.get(0).items.copy();
        List<Keyframe> path = frames;
        if (loop && hasSceneLoop()) {
            tick = sceneLoopTime(tick);
        } else if (loop) {
            tick = ((tick % duration) + duration) % duration;
            Keyframe firstFrame = frames.get(0);
            Keyframe lastFrame = frames.get(frames.size() - 1);
            if (lastFrame.tick < duration || firstFrame.tick > 0) {
                path = new ArrayList<>(frames);
                boolean opens = lastFrame.tick < duration;
                if (opens) {
                    Keyframe close = new Keyframe(duration, firstFrame.pose);
                    close.items = firstFrame.items;
                    path.add(close);
                }
                if (firstFrame.tick > 0) {
                    Keyframe open = new Keyframe(0, opens ? firstFrame.pose : lastFrame.pose);
                    open.items = opens ? firstFrame.items : lastFrame.items;
                    path.add(0, open);
                }
            }
        } else tick = Math.min(tick, path.get(path.size() - 1).tick);
        Keyframe prev = path.get(0), next = path.get(path.size() - 1);
        for (int i = 0; i < path.size() - 1; i++) if (tick >= path.get(i).tick && tick <= path.get(i + 1).tick) {
            prev = path.get(i); next = path.get(i + 1); break;
        }
        if (prev.items == null) return null;
        double span = next.tick - prev.tick;
        double amount = span <= 0 ? 0.0 : (tick - prev.tick) / span;
        amount = Math.max(0, Math.min(1, amount));
        if (smooth) amount = amount * amount * (3.0 - 2.0 * amount);
        return next.items == null ? prev.items.copy() : NpcEquipment.lerp(prev.items, next.items, (float)amount);
    }

    /**
     * Copies through a JSON round trip, so the copy also gets every repair fromJson applies.
     */
    public NpcAnimation copy() { return fromJson(toJson()); }
}
