/*
 * Supplies the built-in downed help animation and the waiting pose, offset and yaw an actor takes
 * before a help clip plays. The bundle is parsed from a bundled JSON resource on first access
 * through the nested holder, which also builds the fixed list of built-in bundles. Every waiting
 * method goes through waitingClip, so a selection that Clip.help accepts uses that clip and any
 * other falls back to the built-in bundle's NPC clip, always sampled at tick 0. groundLift adds a
 * smoothed height curve that applies only to clip 0 or the built-in bundle's action.
 */
package pro.lordara.lovsplayer.anim;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.npc.BoneTransform;

public final class HelpAnimations {
    /**
     * Holder class whose static fields the JVM initializes only when first() or builtins() first
     * touches it, so the resource is read once and lazily; FIRST is declared before ALL because
     * combined() reads it.
     */
    private static final class Loaded {
        static final AnimationBundle FIRST = load();
        static final List<AnimationBundle> ALL = combined();

        private static List<AnimationBundle> combined() {
            // Order is the featured bundles, then the second source's bundles, then the help
            // bundle last, wrapped in an unmodifiable copy.
            ArrayList<AnimationBundle> bundles = new ArrayList<>(FeaturedAnimations.all());
            bundles.addAll(AstridRomance.all());
            bundles.add(FIRST);
            return List.copyOf(bundles);
        }
    }

    private static AnimationBundle load() {
        // A missing resource yields null rather than an exception, hence the explicit check; any
        // IOException is rethrown unchecked, so the failure surfaces while the holder class
        // initializes.
        try (InputStream input = HelpAnimations.class.getResourceAsStream("/assets/lovsplayer/motiondata/help/01.json")) {
            if (input == null) {
                throw new IOException("Missing built-in help animation");
            }
            return AnimationBundle.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8), "Help 1", AnimationCategory.DOWNED);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static AnimationBundle first() {
        return Loaded.FIRST;
    }

    public static List<AnimationBundle> builtins() {
        return Loaded.ALL;
    }

    public static Clip waitingClip(int selection) {
        return Clip.help(selection) ? Clip.get(selection, false) : first().npc();
    }

    public static Map<String, BoneTransform> waitingPose(int selection) {
        Clip clip = waitingClip(selection);
        Map<String, BoneTransform> result = clip.pose(0);
        // Lowers the root by the clip's ground offset at tick 0, creating a root entry when the
        // pose has none.
        result.computeIfAbsent("root", key -> new BoneTransform()).height -= clip.motion(0).groundOffset();
        return result;
    }

    public static Vec3 waitingOffset(int selection, float bodyYaw) {
        ActorMotion motion = waitingClip(selection).motion(0);
        double radians = Math.toRadians(bodyYaw);
        // Uses the same choice as waitingClip: a help selection directly, otherwise the built-in
        // bundle's action id.
        int liftClip = Clip.help(selection) ? selection : first().action();
        // Rotates the tick-0 local offset by body yaw; yaw 90 turns local (1, y, 0) into (0, y,
        // 1).
        return new Vec3(
            motion.x * Math.cos(radians) - motion.z * Math.sin(radians),
            motion.y + groundLift(liftClip, 0),
            motion.z * Math.cos(radians) + motion.x * Math.sin(radians)
        );
    }

    /**
     * Tick and lift pairs in ascending tick order; groundLift interpolates between neighbours and
     * the curve ends at tick 40.
     */
    private static final double[][] FLOOR = {
        {0, .16}, {14, .075}, {16, .05}, {21, .065}, {27, .05}, {28, .09},
        {29, .25}, {30, .39}, {31, .39}, {32, .25}, {33, .05}, {34, 0},
        {35, .025}, {36, .045}, {37, .08}, {38, .075}, {39, .045}, {40, 0}
    };

    /**
     * Any other clip gets 0; time at or below 0 gives the first entry and time at or past the last
     * tick gives 0. For time 15 the pair at ticks 14 and 16 is chosen, fraction 0.5 passes through
     * Clip.smooth, and the result lies between .075 and .05.
     */
    public static double groundLift(int clip, double time) {
        if (clip != 0 && clip != first().action()) {
            return 0;
        }
        if (time <= 0) {
            return FLOOR[0][1];
        }
        for (int index = 1; index < FLOOR.length; index++) {
            if (time < FLOOR[index][0]) {
                double[] previous = FLOOR[index - 1];
                double[] next = FLOOR[index];
                double value = Clip.smooth((time - previous[0]) / (next[0] - previous[0]));
                return previous[1] + (next[1] - previous[1]) * value;
            }
        }
        return 0;
    }

    public static float waitingYaw(int selection, float bodyYaw) {
        // Adds the clip's tick-0 yaw to the body yaw without wrapping.
        return bodyYaw + waitingClip(selection).motion(0).yaw;
    }

    private HelpAnimations() {
    }
}
