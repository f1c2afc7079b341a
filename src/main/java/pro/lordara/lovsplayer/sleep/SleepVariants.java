/*
 * Builds a rest clip for one participant of sleeping together by sampling the shared rest cycle
 * every 20 ticks and reshaping it by mode. Each sample poses both actors, places the NPC relative
 * to the player and fits arms with the rig solvers. Only the track chosen by slot is kept.
 */
package pro.lordara.lovsplayer.sleep;

import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.NpcAnimation;
import pro.lordara.lovsplayer.anim.PlayerRigPose;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.relationships.AffectionRig;

/** Builds the alternative rest loops for sleeping together. */
public final class SleepVariants {
  public static Clip loop(int slot, int mode, boolean pet, boolean listen, BodyData npc, boolean slimArms,
                          Map<String, BoneTransform> npcStart, ActorMotion npcStartMotion) {
    NpcAnimation animation = new NpcAnimation();
    animation.name = "together_sleep_variant_rest";
    animation.duration = 24000;
    animation.smooth = true;
    animation.bedRelative = true;
    // Frame 0 is always the given NPC start pose, so the rest poses blend in over the first 24
    // ticks.
    animation.putFrame(0, npcStart, npcStartMotion);
    // Nine samples at ticks 24 to 184, read from the rest cycle at 0 to 160.
    for (int tick = 24; tick <= 184; tick += 20) {
      double loop = tick - 24;
      Map<String, BoneTransform> player = SleepTogetherAnimation.rest(true, false, loop);
      Map<String, BoneTransform> npcPose = SleepTogetherAnimation.rest(false, false, loop);
      ActorMotion playerMotion = SleepTogetherAnimation.restMotion(true, false, loop, npc);
      ActorMotion npcMotion = SleepTogetherAnimation.restMotion(false, false, loop, npc);
      // Mode 1 moves the NPC by the gap between its current head point and a fixed offset from the
      // player's eye; since position adds last, the head lands exactly there.
      if (mode == 1) {
        playerMotion.x = -0.29f;
        npcPose.get("root").rz = 0;
        npcPose.get("head").rx = 54;
        npcPose.get("head").ry = -8;
        Vector3f current = SleepTogetherRig.head(npcPose, npc, npcMotion);
        Vector3f eye = SleepTogetherRig.playerEye(player, playerMotion).add(0.58f, -0.04f, -0.16f);
        npcMotion.x += eye.x - current.x;
        npcMotion.y += eye.y - current.y;
        npcMotion.z += eye.z - current.z;
      } else {
        // Every other mode rolls the NPC 72 degrees and moves its head to a fixed point. The NPC
        // has to be placed first, because both arm fits below read its head or the player's torso.
        npcPose.get("root").rz = 72;
        npcPose.get("body").rx = 8;
        npcPose.get("chest").rx = -6;
        Vector3f current = SleepTogetherRig.head(npcPose, npc, npcMotion);
        Vector3f shoulder = new Vector3f(0.22f, 0.53f, 0.66f);
        npcMotion.x += shoulder.x - current.x;
        npcMotion.y += shoulder.y - current.y;
        npcMotion.z += shoulder.z - current.z;
        Map<String, BoneTransform> armature = PlayerRigPose.convert(player);
        // The player's left arm is solved in the converted rig and copied back, and then the NPC's
        // left palm reaches fully toward the player's torso.
        AffectionRig.fit(armature, playerMotion, slimArms, false,
            SleepTogetherRig.headPoint(npcPose, npc, npcMotion, 0.08f, 0.32f, 0.09f));
        player.put("left_arm", armature.get("left_arm"));
        player.put("left_forearm", armature.get("left_forearm"));
        SleepTogetherRig.supportPalm(npcPose, npc, npcMotion, false,
            AffectionRig.torso(armature, playerMotion, -0.12f, 0.10f, -0.13f), 1);
      }
      if (listen) {
        player.get("head").rz -= 4;
        player.get("head").ry += 4;
      }
      if (pet) {
        // The target sways along x with amplitude 0.04, in two full cycles over the 160-tick span:
        // at loop 20 the sine is 1.
        Vector3f head = SleepTogetherRig.headPoint(npcPose, npc, npcMotion,
            (float) Math.sin(loop * Math.PI * 4 / 160) * 0.04f, -0.505f, -0.015f);
        SleepTogetherRig.fitPalm(player, playerMotion, head, slimArms);
      }
      Map<String, BoneTransform> pose = slot == 0 ? player : npcPose;
      ActorMotion motion = slot == 0 ? playerMotion : npcMotion;
      // The yaw is unwrapped against the start yaw so interpolation turns the short way: start 170
      // and yaw -170 give 170 + 20 = 190.
      motion.yaw = npcStartMotion.yaw + Mth.wrapDegrees(motion.yaw - npcStartMotion.yaw);
      animation.putFrame(tick, pose, motion);
    }
    return Clip.sleep(animation);
  }

  private SleepVariants() {
  }
}
