/*
 * Builds the two-actor surprise hug clips from the snapshot poses and motions held in an
 * AffectionPlayback. In the HOLD phase each actor gets a 41-tick breathing loop laid over its own
 * snapshot pose. In the entry and EXIT phases each bone is blended from the snapshot toward a
 * target pose while the actor's motion eases from its origin toward a target. On entry the targets
 * come from a cached contact pair built once per slim combination, and on exit they come from an
 * upright pose and the playback's exit motions. During entry the recipient turns its head and the
 * suitor opens its arms and steps.
 */
package pro.lordara.lovsplayer.relationships;

import java.util.Map;

import net.minecraft.util.Mth;

import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.NpcAnimation;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;
import pro.lordara.lovsplayer.sleep.SleepTogetherAnimation;

/** Surprise hug clips: approach into contact, the held embrace, and the release. */
public final class SurpriseHug {
    /**
     * Cache indexed by the two slim flags, filled lazily by contact; a slot stays null until its
     * first request.
     */
    private static final AffectionAnimations.Pair[] CONTACT = new AffectionAnimations.Pair[4];

    /**
     * Synchronized so a slot is built and stored once even with concurrent callers. The same pair
     * object is returned on every later call, and clip only reads it.
     */
    private static synchronized AffectionAnimations.Pair contact(boolean playerSlim, boolean npcSlim) {
        // Player slim adds 2 and NPC slim adds 1, so a slim player with a wide NPC gives index 2.
        int id = (playerSlim ? 2 : 0) + (npcSlim ? 1 : 0);
        if (CONTACT[id] == null) {
            AffectionAnimations.Pair pair = AffectionAnimations.resting(1, 0, playerSlim, npcSlim);
            Map<String, BoneTransform> suitor = pair.poses().get(0), recipient = pair.poses().get(1);
            ActorMotion suitorMotion = pair.motions().get(0), recipientMotion = pair.motions().get(1);
            // These offsets and head angles are set before the arm fitting below, so the fit
            // reaches toward the adjusted recipient torso.
            suitorMotion.x = -0.38f;
            suitorMotion.z = -0.40f;
            suitor.get("body").rx = 6;
            suitor.get("body").rz = -3;
            suitor.get("head").rx = 8;
            suitor.get("head").ry = 0;
            suitor.get("head").rz = 3;
            recipient.get("head").rx = 18;
            recipient.get("head").ry = -10;
            recipient.get("head").rz = 0;
            // Fits the suitor's left arm (false) and then its right arm to points on the
            // recipient's torso, at side offsets -0.22 and 0.13.
            for (boolean right : new boolean[]{false, true})
                AffectionRig.fit(suitor, suitorMotion, playerSlim, right, AffectionRig.torso(recipient, recipientMotion, right ? 0.13f : -0.22f, 0.12f, -0.16f));
            // Stored only after every adjustment, so a cached pair is always complete.
            CONTACT[id] = pair;
        }
        return CONTACT[id];
    }

    public static Clip clip(int slot, AffectionPlayback playback) {
        if (playback.phase == AffectionPlayback.Phase.HOLD) {
            NpcAnimation animation = new NpcAnimation();
            animation.name = "Surprise embrace";
            animation.duration = 41;
            // Keyframes every 2 ticks from 0 to 40, with duration 41 so tick 40 is included. The
            // sine has a 40-tick period, so breath is 0 at both ends and the loop has no seam.
            for (int tick = 0; tick <= 40; tick += 2) {
                Map<String, BoneTransform> pose = SleepTogetherAnimation.empty();
                for (NpcBone bone : NpcBone.values())
                    pose.put(bone.id, playback.from.get(slot).get(bone.id).copy());
                float breath = (float) Math.sin(tick * Math.PI * 2 / 40);
                pose.get("chest").rx += breath * 0.35f;
                pose.get("head").rx += breath * 0.4f;
                animation.putFrame(tick, pose, playback.origins.get(slot).copy());
            }
            return Clip.sleep(animation);
        }
        boolean exit = playback.phase == AffectionPlayback.Phase.EXIT;
        // Entry takes 32 ticks and exit 24; the extra tick in the duration keeps the final frame.
        int duration = exit ? 24 : 32;
        NpcAnimation animation = new NpcAnimation();
        animation.name = "Surprise hug";
        animation.duration = duration + 1;
        AffectionAnimations.Pair contact = contact(playback.slim, playback.otherSlim);
        // Exit blends toward a neutral pose whose head pitch comes from exitPitch for this slot.
        Map<String, BoneTransform> target = exit ? SleepTogetherAnimation.empty() : contact.poses().get(slot);
        if (exit) target.get("head").rx = playback.exitPitch[slot];
        ActorMotion end = exit ? playback.exits.get(slot) : contact.motions().get(slot);
        for (int tick = 0; tick <= duration; tick++) {
            float linear = tick / (float) duration, amount = SleepTogetherAnimation.ease(linear);
            Map<String, BoneTransform> pose = SleepTogetherAnimation.empty();
            for (NpcBone bone : NpcBone.values()) {
                float weight = amount;
                // Arms follow their own timing. Suitor arms start at 5% of the clip and span 85%
                // of it, recipient arms start at 58% and span 42%, and on exit arms finish at 65%.
                // For example, the recipient at linear 0.79 gives (0.79-0.58)/0.42 = 0.5 before
                // easing.
                if (bone.id.contains("arm")) weight = SleepTogetherAnimation.ease(exit ? linear / 0.65 : (linear - (slot == 0 ? 0.05 : 0.58)) / (slot == 0 ? 0.85 : 0.42));
                pose.put(bone.id, BoneTransform.lerp(playback.from.get(slot).getOrDefault(bone.id, new BoneTransform()), target.getOrDefault(bone.id, new BoneTransform()), weight));
            }
            ActorMotion motion = ActorMotion.lerp(playback.origins.get(slot), end, amount);
            // Wrapping the yaw difference turns the actor the short way: from 170 toward -170 the
            // difference is 20, not -340.
            motion.yaw = playback.origins.get(slot).yaw + Mth.wrapDegrees(end.yaw - playback.origins.get(slot).yaw) * amount;
            if (!exit) {
                float reaction = AffectionAnimations.gesture(tick, 12, 20, 23, 32);
                if (slot == 1) {
                    pose.get("head").rx -= 5f * reaction;
                    pose.get("head").ry -= 18f * reaction;
                    pose.get("chest").rx -= 2f * reaction;
                } else {
                    float open = AffectionAnimations.gesture(tick, 1, 8, 12, 24);
                    pose.get("right_arm").rz += 14f * open;
                    pose.get("left_arm").rz -= 14f * open;
                    // One full sine stride over the clip, faded in over the first 12% and out
                    // between 45% and 70%. Each shin bends only on its own side of the stride.
                    float step = (float) Math.sin(linear * Math.PI * 2) * SleepTogetherAnimation.ease(linear / 0.12) * (1f - SleepTogetherAnimation.ease((linear - 0.45) / 0.25));
                    pose.get("right_leg").rx -= 10f * step;
                    pose.get("left_leg").rx += 10f * step;
                    pose.get("right_shin").rx += Math.max(0, step) * 12f;
                    pose.get("left_shin").rx += Math.max(0, -step) * 12f;
                }
            }
            // If the snapshot already dipped below the floor, that depth is allowed at first and
            // fades as amount rises.
            float floor = Math.min(0f, AffectionRig.floorBottom(playback.from.get(slot), playback.origins.get(slot))) * (1f - amount);
            // Lifts the motion so the pose bottom stays at or above that floor. The lift is
            // weighted by the distance in ticks to the nearer end of the clip, over four ticks, so
            // the first and last frames are unchanged.
            motion.y += Math.max(0f, floor - AffectionRig.floorBottom(pose, motion)) * SleepTogetherAnimation.ease(Math.min(tick, duration - tick) / 4.0);
            // Clamping comes after all offsets so the added gestures cannot push a bone past its
            // limits.
            for (NpcBone bone : NpcBone.values()) bone.clamp(pose.get(bone.id));
            animation.putFrame(tick, pose, motion);
        }
        return Clip.sleep(animation);
    }

    private SurpriseHug() {
    }
}
