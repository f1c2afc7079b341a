/*
 * Builds looping two-person affection poses and the clips that blend a partner into or out of
 * them. resting computes, for one tick of a 160-tick cycle, both partners' bone rotations and
 * placements: first a shared base, then a per-style layout, then head aiming, then arm solving
 * toward points on the bodies. cycle caches one resting frame every two ticks per style and
 * body-width combination, seeding every arm solve from the tick-0 frame. clip turns one slot of
 * that cache into an NpcAnimation, either the loop itself or a timed transition from whatever pose
 * the partner starts in.
 */
package pro.lordara.lovsplayer.relationships;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.NpcAnimation;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;
import pro.lordara.lovsplayer.sleep.SleepTogetherAnimation;
import pro.lordara.lovsplayer.sleep.SleepTogetherRig;

public final class AffectionAnimations {
    /**
     * Each style number passed to resting, cycle and clip is a position in this array, so valid
     * styles run from 0 to KEYS.length - 1.
     */
    public static final String[] KEYS = {"hug", "back_hug", "kiss", "head_pet", "sit", "shoulder", "sit_cuddle", "lap"};
    public static final int[] MINUTES = new int[KEYS.length];
    /**
     * BLEND is the tick where the loop starts in a looping clip, and CYCLE is the length of one
     * resting loop in ticks.
     */
    public static final int FIRST = -100, COUNT = KEYS.length, BLEND = 24, CYCLE = 160;
    /**
     * Actions count down from FIRST, so action -100 maps to index 0 and action -107 to index 7;
     * action(index) is the inverse.
     */
    public static int index(int action) { return FIRST - action; }
    public static boolean has(int action) { return index(action) >= 0 && index(action) < COUNT; }
    public static int action(int index) { return FIRST - index; }

    /**
     * Multiplies the ease of progress from in toward peak by one minus the ease of progress from
     * hold toward out. For example, gesture(18, 8, 28, 44, 70) passes 0.5 to the first ease and -1
     * to the second.
     */
    public static float gesture(double time, double in, double peak, double hold, double out) {
        return SleepTogetherAnimation.ease((time - in) / (peak - in)) * (1 - SleepTogetherAnimation.ease((time - hold) / (out - hold)));
    }
    /**
     * The key must already be in the pose, because a missing entry makes bone null and the
     * assignment throws.
     */
    static void bone(Map<String, BoneTransform> pose, String key, float x, float y, float z) {
        BoneTransform bone = pose.get(key); bone.rx = x; bone.ry = y; bone.rz = z;
    }

    /**
     * Index 0 of both lists belongs to one partner and index 1 to the other, and every method here
     * reads them by that slot.
     */
    public record Pair(List<Map<String, BoneTransform>> poses, List<ActorMotion> motions) {}

    public static Pair resting(int style, double t, boolean slim, boolean otherSlim) {
        return resting(style, t, slim, otherSlim, null);
    }
    /**
     * base is the tick-0 frame of the same cycle, or null when that frame is itself being built;
     * fit uses it to seed the arm solver.
     */
    private static Pair resting(int style, double t, boolean slim, boolean otherSlim, Pair base) {
        Map<String, BoneTransform> first = SleepTogetherAnimation.empty(), second = SleepTogetherAnimation.empty();
        // breath completes one sine period per CYCLE ticks and micro completes two, so both return
        // to their tick-0 values at tick 160.
        float breath = (float) Math.sin(t * Math.PI * 2 / CYCLE), micro = (float) Math.sin(t * Math.PI * 4 / CYCLE);
        // The two gestures occupy separate windows of the cycle, 8 to 70 and 86 to 154, so the
        // partners take turns shifting.
        float giveA = gesture(t, 8, 28, 44, 70), giveB = gesture(t, 86, 108, 124, 154);
        // Shared base pose that each style block below overwrites bone by bone.
        for (Map<String, BoneTransform> pose : List.of(first, second)) {
            bone(pose, "body", breath * .35f, 0, 0); bone(pose, "chest", breath * .4f, 0, 0);
            bone(pose, "right_arm", -6, 0, 5); bone(pose, "left_arm", -6, 0, -5);
            bone(pose, "right_forearm", -12, 0, 0); bone(pose, "left_forearm", -12, 0, 0);
        }
        // Default layout has the partners 0.4 apart on z, facing each other through the 180-degree
        // yaw.
        ActorMotion firstMotion = new ActorMotion(0, 0, -.2f, 0, false), secondMotion = new ActorMotion(0, 0, .2f, 180, false);
        if (style == 0) {
            bone(first, "body", breath * .8f, 0, giveA * .6f - giveB * .4f);
            bone(second, "body", -breath * .65f, 0, -giveA * .45f + giveB * .6f);
            bone(first, "chest", 2 + breath * .7f, giveA * 1.8f, 18 + breath * .65f + giveB * .8f);
            bone(second, "chest", 2 - breath * .6f, -giveB * 1.8f, 18 - breath * .6f + giveA * .8f);
            bone(first, "head", breath * .9f + giveB * 2, -18 - giveA * 2, -10 + breath * .7f);
            bone(second, "head", -breath * .8f + giveA * 2, -18 - giveB * 2, -10 - breath * .7f);
        }
        if (style == 1) {
            // Both partners face yaw 0, with the first set 0.36 back on z and 0.24 aside on x.
            firstMotion.x = -.24f; firstMotion.z = -.36f; secondMotion.z = 0; secondMotion.yaw = 0;
            bone(first, "body", 8 + breath * .7f, 0, -12 - giveB * .8f); bone(first, "chest", giveA * 1.2f, giveB * 2, 0);
            bone(first, "head", -4 + breath * .8f, 30 + breath, -5);
            bone(second, "chest", -giveA * 1.4f, giveB * 1.5f, giveA * .8f);
            // drowsy rises over ticks 8 to 30 and falls over 100 to 150, so the second partner's
            // head turns aside and back once per cycle.
            float drowsy = gesture(t, 8, 30, 100, 150);
            bone(second, "head", -2 + breath * .5f, -22 * drowsy, -3 * drowsy);
        }
        if (style == 2) {
            bone(first, "head", -3, 10, -6); bone(second, "head", 4, -8, 12);
            secondMotion.x = .15f; secondMotion.yaw = 155;
            // firstMouth is a point relative to the first partner's head, measured from the head
            // pose set just above.
            var firstMouth = AffectionRig.head(first, firstMotion, .24f, -.23f, -.17f);
            // Pick the head pitch that brings both mouths to the same height.
            float pitch = 4, best = Float.MAX_VALUE;
            // Tries 101 pitches from -25 to 25 in half-degree steps and keeps the one whose mouth
            // height is closest to firstMouth. The first try always beats Float.MAX_VALUE, so the
            // initial 4 is always replaced.
            for (float p = -25; p <= 25; p += .5f) {
                second.get("head").rx = p;
                float y = Math.abs(firstMouth.y - AffectionRig.head(second, secondMotion, 0, -.240f, -.255f).y);
                if (y < best) { best = y; pitch = p; }
            }
            second.get("head").rx = pitch;
            var stableMouth = AffectionRig.head(second, secondMotion, 0, -.240f, -.255f);
            // JOML's sub changes firstMouth in place and returns it, so delta and firstMouth are
            // the same vector from here on. The shift puts the two mouth points at the same x and
            // z.
            var delta = firstMouth.sub(stableMouth);
            secondMotion.x += delta.x; secondMotion.z += delta.z;
            // Swap the partners and mirror both motions around the origin.
            var p = first; first = second; second = p;
            var m = firstMotion; firstMotion = secondMotion; secondMotion = m;
            // Negating x and z with a 180-degree turn mirrors the whole layout through the origin,
            // so the pair keeps its relative placement after the slots swap.
            for (var motion : List.of(firstMotion, secondMotion)) { motion.x = -motion.x; motion.z = -motion.z; motion.yaw = Mth.wrapDegrees(motion.yaw + 180); }
            // sin squared with period 80 stays between 0 and 1, so the first partner leans back by
            // at most 0.14 on x and 0.11 on z twice per cycle.
            float breatheHold = (float) Math.pow(Math.sin(t * Math.PI / 80), 2);
            firstMotion.x -= 0.14f * breatheHold; firstMotion.z -= 0.11f * breatheHold;
        }
        if (style == 3) {
            firstMotion.x = -.30f; firstMotion.z = .16f; firstMotion.yaw = -35;
            secondMotion.x = .32f; secondMotion.z = -.04f; secondMotion.yaw = 0;
            bone(first, "chest", 0, -12, 0);
            bone(second, "body", breath * .4f, 0, -10 - giveA); bone(second, "chest", -giveB, 0, -3);
            bone(second, "head", -4 + giveB * 2, 25 + giveA * 2, 4 + breath * .6f);
            bone(second, "right_leg", -18, 0, 2); bone(second, "left_leg", -18, 0, -2);
            bone(second, "right_shin", 36, 0, 0); bone(second, "left_shin", 36, 0, 0);
            // The bent-leg sitting pose is set before this call, so the returned motion reflects
            // the folded legs.
            secondMotion = AffectionRig.grounded(second, secondMotion);
            bone(first, "head", 4 + breath * .8f, -45, -3);
            bone(first, "left_arm", -25, 0, -95); bone(first, "left_forearm", -95, 0, 0);
        }
        // Every style from 4 up starts from both partners seated side by side at x of minus and
        // plus 0.30, all facing yaw 0.
        if (style >= 4) {
            firstMotion.x = -.30f; secondMotion.x = .30f; secondMotion.z = 0; firstMotion.z = 0; secondMotion.yaw = 0;
            for (var pose : List.of(first, second)) {
                bone(pose, "right_leg", -94, -8, 3); bone(pose, "left_leg", -94, 8, -3);
                bone(pose, "right_shin", 8, 0, 0); bone(pose, "left_shin", 8, 0, 0); bone(pose, "body", 6 + breath * .35f, 0, 0);
                bone(pose, "right_arm", -38, 0, 4); bone(pose, "left_arm", -38, 0, -4);
                bone(pose, "right_forearm", -45, 0, 0); bone(pose, "left_forearm", -45, 0, 0);
            }
            // Styles 4 to 6 cross the legs (rz of plus and minus 62 with shins at 120); style 7
            // keeps the straight forward legs.
            if (style >= 4 && style <= 6) for (var pose : List.of(first, second)) {
                bone(pose, "right_leg", -92, 0, 62); bone(pose, "left_leg", -92, 0, -62);
                bone(pose, "right_shin", 120, 0, 0); bone(pose, "left_shin", 120, 0, 0);
            }
            if (style == 4) { bone(second, "left_leg", -92, 0, -5); bone(second, "left_shin", 8, 0, 0); }
            if (style == 5) { bone(first, "right_leg", -94, 0, 4); bone(first, "right_shin", 8, 0, 0); }
            if (style == 6) { bone(second, "right_leg", -94, 0, 60); bone(second, "left_leg", -92, 0, 45); bone(second, "right_shin", 122, 0, 0); bone(second, "left_shin", 118, 0, 0); }
            if (style == 4) {
                bone(first, "chest", breath * .4f, -giveA * 3, 0); bone(second, "chest", -breath * .4f, giveB * 3, 0);
                bone(first, "head", 18 - giveB * 3, -45 * gesture(t, 4, 28, 68, 104), -3 * giveA);
                bone(second, "head", 18 - giveA * 3, 45 * gesture(t, 52, 80, 122, 154), 3 * giveB);
            }
            // Style 6 also passes through this block, then the next block overrides its head, body
            // and placement values, for example x .66 becomes .56.
            if (style == 5 || style == 6) {
                bone(second, "body", 6 + breath * .35f, 0, -20 - giveA * .7f);
                bone(second, "chest", 0, giveB * 1.6f, -8);
                bone(second, "head", 18 + breath * .5f, -10, 12 + giveA);
                bone(first, "head", 2, -12, 5 + breath * .5f + giveB);
                secondMotion.x = .66f; secondMotion.z = .07f;
            }
            if (style == 6) {
                bone(first, "body", 4 + breath * .4f, 0, 2); bone(first, "chest", 1, -giveA * 2, 5);
                bone(second, "body", 5 - breath * .4f, -6, -12 - giveA); bone(second, "chest", 0, giveB * 2, -5);
                bone(second, "head", 6, -24, 8 + giveB); bone(first, "head", 4, -16, 2);
                secondMotion.x = .56f; secondMotion.z = .10f;
            }
            // sitScale is read only in the style 7 branch, as the body scale for
            // SleepTogetherRig.head.
            var sitScale = new BodyData();
            sitScale.scale = .9375f;
            // Both partners are grounded after all leg poses are final, because the legs decide
            // how far down each seated body reaches.
            firstMotion = AffectionRig.grounded(first, firstMotion);
            secondMotion = AffectionRig.grounded(second, secondMotion);
            if (style == 7) {
                // The second partner is rebuilt from an empty pose and pitched -90 at the root to
                // lie down, replacing the grounded seated pose above.
                second = SleepTogetherAnimation.empty();
                bone(second, "root", -90, 0, 0); bone(second, "body", 8 + breath * .5f, 0, 0);
                bone(second, "chest", -4 + breath * .5f, 0, 0); bone(second, "head", 0, -12 - giveB * 2, 4 + giveA);
                bone(second, "right_arm", -5, 10, 10); bone(second, "left_arm", -10, -10, -8);
                bone(second, "right_forearm", -35, 0, 0); bone(second, "left_forearm", -35, 0, 0);
                bone(second, "right_leg", -8, 0, 3); bone(second, "left_leg", -4, 0, -3);
                bone(second, "right_shin", 14, 0, 0); bone(second, "left_shin", 8, 0, 0);
                // Place the lying partner so that its head rests on the other's torso.
                var seat = new ActorMotion(0, 0, 0, 95, false);
                var seatHead = SleepTogetherRig.head(second, sitScale, seat);
                var chest = AffectionRig.torso(first, firstMotion, .05f, .11f, -.44f);
                // With the seat at the origin, seatHead is the head offset alone, so chest minus
                // seatHead is where the lying partner must be placed for the head to land on the
                // torso point.
                secondMotion = new ActorMotion(chest.x - seatHead.x, chest.y - seatHead.y, chest.z - seatHead.z, 95, false);
            }
        }
        // Heads are aimed only after every placement is final, because lookAt targets are computed
        // from the other partner's current pose and motion.
        if (style == 1) {
            AffectionRig.lookAt(first, firstMotion, AffectionRig.head(second, secondMotion, 0, -.120f, .220f));
            AffectionRig.lookAt(second, secondMotion, AffectionRig.torso(second, secondMotion, 0, .15f, -.25f));
        }
        if (style == 3) AffectionRig.lookAt(first, firstMotion, AffectionRig.head(second, secondMotion, 0, -.250f, -.22f));
        // For styles 5 to 7 the first partner looks at the second partner's head; only in style 7
        // does the second partner look back.
        if (style >= 5) {
            var headA = AffectionRig.head(second, secondMotion, 0, -.250f, -.16f);
            var headB = AffectionRig.head(first, firstMotion, 0, -.250f, -.16f);
            AffectionRig.lookAt(first, firstMotion, headA);
            if (style == 7) AffectionRig.lookAt(second, secondMotion, headB);
        }
        // Arm solving runs last. Its targets are read from the finished poses, and any arm already
        // solved for slot 0 is in place when slot 1 reads slot 0.
        var poses = List.of(first, second); var motions = List.of(firstMotion, secondMotion);
        for (int i = 0; i < 2; i++) {
            var pose = poses.get(i); var motion = motions.get(i);
            var otherPose = poses.get(1 - i); var otherMotion = motions.get(1 - i);
            boolean selfSlim = i == 0 ? slim : otherSlim;
            if (style == 0) {
                for (boolean right : new boolean[]{true, false}) {
                    bone(pose, right ? "right_arm" : "left_arm", -65, 0, right ? 12 : -12);
                    bone(pose, right ? "right_forearm" : "left_forearm", -50, 0, 0);
                    // The extra reach goes only to the right arm, using giveA for slot 0 and giveB
                    // for slot 1, up to 0.035.
                    float give = (i == 0 ? giveA : giveB) * (right ? .035f : 0);
                    fit(pose, motion, selfSlim, right, AffectionRig.torso(otherPose, otherMotion, right ? .23f : -.23f, .02f + give, .06f), base, i);
                }
            }
            if (style == 2) {
                // Only one arm reaches: the right one for slot 0 and the left one for slot 1.
                // These slots are the partners after the swap in the style 2 block.
                boolean right = i == 0;
                bone(pose, right ? "right_arm" : "left_arm", -65, 0, right ? 12 : -12);
                bone(pose, right ? "right_forearm" : "left_forearm", -50, 0, 0);
                fit(pose, motion, selfSlim, right, AffectionRig.torso(otherPose, otherMotion, .23f, .02f, -.04f), base, i);
            }
            if (style == 1) for (boolean right : new boolean[]{true, false}) {
                // Both partners reach for the second partner's torso, and slot 1's target sits
                // 0.008 further on z than slot 0's.
                fit(pose, motion, selfSlim, right,
                    AffectionRig.torso(second, secondMotion, right ? -.16f : .16f, .12f + (right ? .022f * giveA : .018f * giveB), -.160f - (i == 1 ? 0.008f : 0)), base, i);
            }
            if (style == 3 && i == 0) {
                // Only slot 0's left hand moves, tracking a point above the second partner's head
                // that sways on x with the same period as micro.
                fit(pose, motion, selfSlim, false, AffectionRig.head(second, secondMotion, -.12f + (float) Math.sin(t * Math.PI * 4 / CYCLE) * .04f, -.500f, .060f + .035f * giveA - .015f * giveB), base, i);
            }
            // && binds tighter than ||, so this reads style 4 for both slots, or style 5 for slot
            // 1 only; each hand goes to a point just above its own knee.
            if (style == 4 || style == 5 && i == 1) for (boolean right : new boolean[]{true, false}) {
                fit(pose, motion, selfSlim, right, AffectionRig.knee(pose, motion, right).add(0, .08f, .015f), base, i);
            }
            if (style == 5 && i == 0) fit(pose, motion, selfSlim, true, AffectionRig.knee(pose, motion, true).add(0, .08f, .015f), base, i);
            if ((style == 5 || style == 6) && i == 0) {
                // Style 6 holds lower on the second partner's torso than style 5, at -0.180
                // against -0.130, with a small micro-driven drift.
                float grip = style == 6 ? -0.180f : -.130f;
                fit(pose, motion, selfSlim, false,
                    AffectionRig.torso(second, secondMotion, .10f, grip + .012f * micro, .120f), base, i);
            }
            if (style == 6 && i == 1) {
                fit(pose, motion, selfSlim, true, AffectionRig.torso(first, firstMotion, .13f, .13f, -.14f), base, i);
            }
            // Slot 1's left hand rests on the first partner's left knee, not its own.
            if (style == 6 && i == 1) fit(pose, motion, selfSlim, false, AffectionRig.knee(first, firstMotion, false).add(0.03f, .09f, 0), base, i);
            if (style == 6 && i == 0) fit(pose, motion, selfSlim, true, AffectionRig.knee(pose, motion, true).add(0, .08f, 0), base, i);
            // Slot 0 puts its left hand on its own torso and its right on the lying partner. Slot
            // 1 gets no arm solve, so the arms set in the style 7 block stand.
            if (style == 7 && i == 0) {
                fit(pose, motion, selfSlim, false, AffectionRig.torso(first, firstMotion, .28f, .250f + .012f * giveA, -.450f), base, i);
                fit(pose, motion, selfSlim, true, AffectionRig.torso(second, secondMotion, -.16f, .08f + .020f * giveB, -.12f), base, i);
            }
            // Every bone is clamped after all edits, so the returned poses always lie in each
            // NpcBone's allowed range.
            for (var bone : NpcBone.values()) bone.clamp(pose.get(bone.id));
        }
        return new Pair(poses, motions);
    }
    /**
     * Before the shared solver runs, the arm and forearm are replaced with copies of the tick-0
     * frame's bones for the same slot. Every tick therefore starts from one common arm pose, and
     * the cached anchor is not modified.
     */
    private static void fit(Map<String, BoneTransform> pose, ActorMotion motion, boolean slim, boolean right, Vector3f chest, Pair base, int index) {
        // Start the arm solver from the anchor frame's arm pose.
        if (base != null) for (String arm : List.of(right ? "right_arm" : "left_arm", right ? "right_forearm" : "left_forearm"))
            pose.put(arm, base.poses.get(index).get(arm).copy());
        AffectionRig.fit(pose, motion, slim, right, chest, base != null);
    }

    /**
     * The cache has four entries per style, one for each slim and otherSlim combination.
     */
    private static final Pair[][] CYCLES = new Pair[KEYS.length * 4][];
    private static synchronized Pair[] cycle(int style, boolean slim, boolean otherSlim) {
        // For example style 3 with slim true and otherSlim false gives 12 + 2 + 0 = 14. A style
        // outside 0 to KEYS.length - 1 falls outside the array.
        int key = style * 4 + (slim ? 2 : 0) + (otherSlim ? 1 : 0);
        var result = CYCLES[key];
        if (result != null) return result;
        // The cache holds CYCLE / 2 + 1 = 81 frames, one every two ticks from 0 to 160.
        result = new Pair[CYCLE / 2 + 1]; var anchor = resting(style, 0, slim, otherSlim);
        // Tick 160 reuses the tick-0 frame because every periodic term has returned to its start,
        // so the last frame matches the first and the loop closes without a jump.
        result[result.length - 1] = result[0] = anchor;
        // Frames for ticks 2 to 158 fill slots 1 to 79, each solved from the anchor's arms.
        for (int t = 2; t < CYCLE; t += 2) result[t / 2] = resting(style, t, slim, otherSlim, anchor);
        return CYCLES[key] = result;
    }

    /**
     * Returns the clip for one slot only. startPoses and startMotions give that partner's current
     * state, and on exit exitMotions and exitPitch give where the transition ends.
     */
    public static Clip clip(int slot, int style, boolean slim, boolean otherSlim, boolean loop, boolean exit,
                            List<Map<String, BoneTransform>> startPoses, List<ActorMotion> startMotions,
                            List<ActorMotion> exitMotions, float exitPitch) {
        var animation = new NpcAnimation(); animation.name = loop ? "affection_rest" : "affection_transition"; animation.smooth = true;
        // A loop clip runs for 24,000 ticks, far past its one cycle of frames; transitions last 70
        // ticks on entry and 100 on exit.
        animation.duration = loop ? 24_000 : (exit ? 100 : 70); animation.bedRelative = false;
        animation.putFrame(0, startPoses.get(slot), startMotions.get(slot));
        if (loop) {
            var partners = cycle(style, slim, otherSlim);
            // Ticks 24 to 184 map through (local - BLEND) / 2 to cache slots 0 to 80, so the clip
            // blends from the start pose to the cycle over the first BLEND ticks.
            for (int local = BLEND; local <= BLEND + CYCLE; local += 2) {
                var pair = partners[(local - BLEND) / 2];
                var pose = pair.poses.get(slot);
                var motion = pair.motions.get(slot).copy();
                // The yaw is rewritten within 180 degrees of the start yaw, so the turn takes the
                // short way. For example, a start of 170 and a cached -170 wrap to 20 and give
                // 190.
                motion.yaw = startMotions.get(slot).yaw + Mth.wrapDegrees(motion.yaw - startMotions.get(slot).yaw);
                animation.putFrame(local, pose, motion);
            }
        } else {
            // Entry heads for the cycle's tick-0 frame, which is the frame a following loop clip
            // begins its cycle with.
            var pair = cycle(style, slim, otherSlim)[0];
            var firstPose = exit ? SleepTogetherAnimation.empty() : pair.poses.get(slot);
            var firstMotion = exit ? exitMotions.get(slot).copy() : pair.motions.get(slot).copy();
            // The exit pose is a neutral pose except for the head pitch chosen by the caller.
            if (exit) firstPose.get("head").rx = exitPitch;
            firstMotion.yaw = startMotions.get(slot).yaw + Mth.wrapDegrees(firstMotion.yaw - startMotions.get(slot).yaw);
            for (int local = 2; local <= animation.duration; local += 2) {
                float linear = (float) local / animation.duration, eased = SleepTogetherAnimation.ease((double) local / animation.duration);
                var pose = new LinkedHashMap<String, BoneTransform>();
                for (var bone : NpcBone.values()) {
                    // Bones blend on different schedules. On entry, arms start at 12% of the clip
                    // and the head at 8%, and in styles 4 and up the legs wait until 45%; on exit,
                    // arms finish by 62% and legs start at 12%. For example, at tick 35 of a style
                    // 5 entry the legs receive ease(0.05 / 0.55).
                    float part = bone.id.contains("arm") ? SleepTogetherAnimation.ease(exit ? (linear / .62) : ((linear - .12) / .88))
                        : (bone.id.contains("leg") || bone.id.contains("shin") ? SleepTogetherAnimation.ease((linear - (exit ? .12 : (style >= 4 ? .45 : 0))) / (exit ? .88 : (style >= 4 ? .55 : 1))) : (bone == NpcBone.HEAD ? SleepTogetherAnimation.ease((linear - .08) / .92) : eased));
                    pose.put(bone.id, BoneTransform.lerp(startPoses.get(slot).getOrDefault(bone.id, new BoneTransform()), firstPose.get(bone.id), part));
                }
                // Placement follows the overall eased curve, independent of the per-bone
                // schedules.
                var motion = ActorMotion.lerp(startMotions.get(slot), firstMotion, eased);
                if (!exit) {
                    // Slot 1's invite starts four ticks after slot 0's, so the two partners do not
                    // move in step.
                    float invite = gesture(local, 3 + slot * 4, 20 + slot * 4, 27 + slot * 4, 57 + slot * 3);
                    if (style == 0 || style == 1) for (boolean right : new boolean[]{true, false}) { var arm = pose.get(right ? "right_arm" : "left_arm"); arm.rz += (right ? 1 : -1) * 18 * invite; arm.rx -= 8 * invite; }
                    if (style == 3 && slot == 1) pose.get("head").rx += 4 * invite;
                    if (style >= 4) pose.get("chest").rx += 3 * invite;
                    // Walking steps only when both legs start out roughly straight.
                    boolean rightReady = Math.abs(startPoses.get(slot).get("right_leg").rx) < 20;
                    boolean leftReady = Math.abs(startPoses.get(slot).get("left_leg").rx) < 20;
                    // displacement is the horizontal distance to cover, and it sets both the
                    // number of step cycles and their size.
                    double displacement = Math.hypot(firstMotion.x - startMotions.get(slot).x, firstMotion.z - startMotions.get(slot).z);
                    if (rightReady && leftReady) {
                        // One sine cycle per 0.8 units travelled, at least one. The steps fade in
                        // over the first 12% and out between 45% and 67%, and scale down below
                        // 0.35 units; for example, 1.0 units gives two cycles at full size.
                        float step = (float) Math.sin(linear * Math.PI * 2 * Math.max(1, Math.ceil(displacement / 0.8)))
                            * SleepTogetherAnimation.ease(linear / .12)
                            * (1 - SleepTogetherAnimation.ease((linear - .45) / .22))
                            * (float) Math.min(1, displacement / 0.35);
                        pose.get("right_leg").rx -= 12 * step; pose.get("left_leg").rx += 12 * step;
                        // Each shin bends only while its own leg's rx is being reduced by the
                        // step.
                        pose.get("right_shin").rx += Math.max(0, step) * 16; pose.get("left_shin").rx += Math.max(0, -step) * 16;
                    }
                }
                // Keep the body above the floor level blended between start and end.
                float floor = Math.min(0, AffectionRig.floorBottom(startPoses.get(slot), startMotions.get(slot))) * (1 - eased) + (exit ? exitMotions.get(slot).y : 0) * eased;
                // correction only lifts the body, never lowers it, when the blended pose reaches
                // below the interpolated floor.
                float correction = Math.max(0, floor - AffectionRig.floorBottom(pose, motion));
                // The weight's argument is 0 at the final frame and reaches 1 five ticks from
                // either end, so the last frame keeps the exact target height.
                motion.y += correction * SleepTogetherAnimation.ease(Math.min(local, animation.duration - local) / 5.0);
                animation.putFrame(local, pose, motion);
            }
        }
        return Clip.sleep(animation);
    }
    /**
     * Only the static members are used, so no instance is ever created.
     */
    private AffectionAnimations() {}
}
