/*
 * Holds a keyframed clip parsed from JSON and a registry of custom animation bundles keyed by
 * action ID. Server and client bundles live in two immutable maps that are swapped whole through
 * volatile fields, and lookups try the server map first. Poses and motion are sampled from the
 * NpcAnimation parsed from the same source, either directly or through SleepSpline for sleep and
 * continuous playback.
 */
package pro.lordara.lovsplayer.anim;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.BoneTransformAdapter;
import pro.lordara.lovsplayer.sleep.SleepSpline;
import pro.lordara.lovsplayer.sleep.SleepTogetherAnimation;

public final class Clip {
    public static final Gson JSON = new GsonBuilder().registerTypeAdapter(BoneTransform.class, new BoneTransformAdapter()).create();
    private static volatile Map<Integer, AnimationBundle> serverCustom = Map.of();
    private static volatile Map<Integer, AnimationBundle> clientCustom = Map.of();
    /**
     * The transient fields are skipped by Gson and set after parsing or by the factories.
     */
    public transient NpcAnimation original;
    private transient boolean sleep;
    private transient boolean continuous;
    private transient boolean companionDuet;

    /**
     * A server bundle shadows a client bundle that has the same ID.
     */
    private static AnimationBundle custom(int id) {
        AnimationBundle bundle = serverCustom.get(id);
        return bundle != null ? bundle : clientCustom.get(id);
    }

    public static boolean hasCustom(int id) { return custom(id) != null; }

    public static boolean paired(int id) {
        AnimationBundle entry = custom(id);
        return entry != null && entry.category() == AnimationCategory.PAIRED;
    }

    public static boolean help(int id) {
        AnimationBundle entry = custom(id);
        return entry != null && entry.category() == AnimationCategory.DOWNED;
    }

    /**
     * A later bundle with the same action replaces an earlier one; the copy is immutable, so
     * readers never see a half-built map.
     */
    private static Map<Integer, AnimationBundle> index(Collection<AnimationBundle> bundles) {
        HashMap<Integer, AnimationBundle> next = new HashMap<>();
        for (AnimationBundle b : bundles) next.put(b.action(), b);
        return Map.copyOf(next);
    }
    public static void installCustom(Collection<AnimationBundle> bundles) { serverCustom = index(bundles); }

    public static void installClientCustom(Collection<AnimationBundle> bundles) {
        clientCustom = index(bundles);
    }

    public static class Frame {
        public int tick; public Map<String, BoneTransform> pose = new HashMap<>(); public ActorMotion motion;
    }
    public static class Pet { public int tick; public boolean petting; public int mode; }
    public static class Cue {
        public String kind = "text"; public String text = ""; public String source = ""; public int tick, length = 60,
                offset, color = 0xFFFFFF, screenY = 75; public float volume = 1.0F;
        /**
         * Active over a half-open range: tick 10 with length 60 is active from 10 up to but not
         * including 70.
         */
        public boolean active(double time) { return time >= tick && time < tick + length; }
    }

    /**
     * Package-private switch for the playback mode that pose and motion read.
     */
    void playback(boolean continuous, boolean companionDuet) { this.continuous = continuous; this.companionDuet = companionDuet; }

    public boolean companionDuet() { return companionDuet; }

    /**
     * A sleep clip wraps an existing animation and is bed-relative; its frame, pet and cue lists
     * stay empty.
     */
    public static Clip sleep(NpcAnimation animation) {
        Clip c = new Clip(); c.original = animation; c.duration = animation.duration; c.name = animation.name;
        c.bedRelative = true; c.sleep = true; return c;
    }

    public String name;
    public int duration;
    public float sceneOffsetX, sceneOffsetY, sceneOffsetZ, sceneOffsetYaw;
    public boolean bedRelative;
    public List<Frame> frames = new ArrayList<>();
    public List<Pet> petPoints = new ArrayList<>();
    public List<Cue> cues = new ArrayList<>();

    /**
     * IDs from 7 upward are custom; the initiator gets the bundle's player clip and the other side
     * gets its NPC clip.
     */
    public static synchronized Clip get(int action, boolean initiator) {
        if (action >= 7) {
            AnimationBundle bundle = custom(action);
            if (bundle == null) throw new IllegalArgumentException("Unknown custom animation");
            return initiator ? bundle.player() : bundle.npc();
        }
        throw new IllegalArgumentException("Not an animation action");
    }

    public static Clip parse(String source) {
        Clip clip = JSON.fromJson(source, Clip.class);
        // Rejects a null result, a duration below 1, or no frames.
        if (clip == null || clip.duration < 1 || clip.frames == null || clip.frames.isEmpty()) {
            throw new IllegalArgumentException("Empty clip");
        }
        // The same text is parsed twice: Gson fills the public fields and NpcAnimation supplies
        // the sampling.
        clip.original = NpcAnimation.fromJson(source);
        // Frames are sorted by tick, so the file order does not matter.
        clip.frames.sort(Comparator.comparingInt(f -> f.tick));
        return clip;
    }

    public static float smooth(double value) {
        float t = (float)Math.max(0, Math.min(1, value));
        // Smoothstep on the clamped input: 0.5 gives 0.5 and 0.25 gives 0.15625.
        return t * t * (3 - 2 * t);
    }

    public Map<String, BoneTransform> pose(double time) {
        // Plain clips sample the original directly; sleep clips remap time through
        // SleepTogetherAnimation before the spline, and continuous clips use the spline at the raw
        // time.
        return !sleep && !continuous ? original.sample(time, false)
                : SleepSpline.pose(original, sleep ? SleepTogetherAnimation.time(original, time) : time, false);
    }
    public ActorMotion motion(double time) {
        return !sleep && !continuous ? original.sampleMotion(time, false)
                : SleepSpline.motion(original, sleep ? SleepTogetherAnimation.time(original, time) : time, false);
    }

    public int pauseTick() {
        // Earliest petting tick, or -1 when there is none or the list is null.
        return petPoints == null ? -1 : petPoints.stream().filter(p -> p.petting).mapToInt(p -> p.tick).min().orElse(-1);
    }

    public int joinTick() { return original.hasPlayerJoin() ? original.playerJoinTick : -1; }

    public boolean repeatPause(int start, int end) {
        // The half-open window lets consecutive windows touch without counting a point twice.
        return original.touchPoints().stream().anyMatch(p -> p.petting && p.repeat && p.tick >= start && p.tick < end);
    }
}
