/*
 * Builds lead-in transitions into an animation. prepend delays a copied animation by a preroll and
 * inserts the arrival pose at tick 0. The other methods blend poses and motions with curve, a
 * clamped cubic Hermite. Missing bones count as zero, and angle differences are taken the short
 * way round.
 */
package pro.lordara.lovsplayer.anim;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;

public final class AnimationEntry {
	private static final BoneTransform ZERO = new BoneTransform();
	public static NpcAnimation prepend(NpcAnimation animation, Map<String, BoneTransform> arrivalPose,
			Map<String, BoneTransform> previousPose, ActorMotion arrivalOffset, ActorMotion startMotionVelocity,
			int prerollTicks) {
		NpcAnimation result = animation.copy();
		// At least one tick, so the inserted arrival frame at 0 never coincides with the shifted
		// original start.
		prerollTicks = Math.max(1, prerollTicks);
		// Without a frame at tick 0, the sampled start is inserted first, so that pose survives
		// the shift as a real key.
		if (result.frames.isEmpty() || result.frames.getFirst().tick > 0)
			result.putFrame(0, animation.sample(0d, false), animation.sampleMotion(0d, false));
		for (Keyframe frame : result.frames)
			frame.tick += prerollTicks;
		for (NpcAnimation.FaceKey key : result.faceKeys)
			key.tick += prerollTicks;
		for (SceneCue cue : result.cues)
			cue.tick += prerollTicks;
		for (NpcAnimation.Wink wink : result.winks)
			wink.tick += prerollTicks;
		for (SceneEyeGlow glow : result.eyeGlow)
			glow.tick += prerollTicks;
		for (SceneEyeGlow blush : result.blush)
			blush.tick += prerollTicks;
		for (SceneScaleKey key : result.scaleKeys)
			key.tick += prerollTicks;
		for (ScenePetPoint point : result.touchPoints())
			point.tick += prerollTicks;
		// These markers use -1 for absent, so only markers that are set get shifted.
		if (result.sceneLoopStart >= 0)
			result.sceneLoopStart += prerollTicks;
		if (result.sceneLoopEnd >= 0)
			result.sceneLoopEnd += prerollTicks;
		if (result.playerJoinTick >= 0)
			result.playerJoinTick += prerollTicks;
		if (result.sceneGuest != null)
			result.sceneGuest.joinTick += prerollTicks;
		if (result.sceneCopy != null)
			result.sceneCopy.joinTick += prerollTicks;
		if (result.sceneHeartTick >= 0)
			result.sceneHeartTick += prerollTicks;
		result.duration += prerollTicks;
		result.transitionTicks = 0f;
		result.transitionPose = null;
		result.entryTicks = prerollTicks;
		result.entryPoseVelocity = velocity(previousPose, arrivalPose);
		result.entryMotionVelocity = startMotionVelocity == null ? new ActorMotion() : startMotionVelocity.copy();
		arrivalOffset = arrivalOffset == null ? new ActorMotion() : arrivalOffset.copy();
		// A non-finite ground offset becomes null, which groundOffset() reads as 0.
		if (arrivalOffset.groundOffset != null && !Float.isFinite(arrivalOffset.groundOffset))
			arrivalOffset.groundOffset = null;
		// Inserted after the shift and followed by sort, so tick 0 holds the arrival pose and the
		// original start sits at prerollTicks.
		result.putFrame(0, arrivalPose, arrivalOffset);
		result.sort();
		return result;
	}

	public static Map<String, BoneTransform> velocity(Map<String, BoneTransform> previous,
			Map<String, BoneTransform> pose) {
		HashMap<String, BoneTransform> result = new HashMap<>();
		for (NpcBone bone : NpcBone.values()) {
			BoneTransform from = previous.getOrDefault(bone.id, ZERO);
			BoneTransform to = pose.getOrDefault(bone.id, ZERO);
			BoneTransform values = new BoneTransform();
			// Angle differences are wrapped, so rx going from 170 to -170 gives 20 rather than
			// -340.
			values.rx = Mth.wrapDegrees(to.rx - from.rx);
			values.ry = Mth.wrapDegrees(to.ry - from.ry);
			values.rz = Mth.wrapDegrees(to.rz - from.rz);
			values.height = to.height - from.height;
			values.shiftX = to.shiftX - from.shiftX;
			values.shiftZ = to.shiftZ - from.shiftZ;
			result.put(bone.id, values);
		}
		return result;
	}

	public static Map<String, BoneTransform> pose(Map<String, BoneTransform> from,
			Map<String, BoneTransform> outgoingVelocity, Map<String, BoneTransform> to,
			Map<String, BoneTransform> incomingVelocity, double elapsed, int duration) {
		HashMap<String, BoneTransform> result = new HashMap<>();
		for (NpcBone bone : NpcBone.values()) {
			BoneTransform start = from.getOrDefault(bone.id, ZERO);
			BoneTransform end = to.getOrDefault(bone.id, ZERO);
			BoneTransform startSlope = outgoingVelocity == null ? ZERO : outgoingVelocity.getOrDefault(bone.id, ZERO);
			BoneTransform endSlope = incomingVelocity.getOrDefault(bone.id, ZERO);
			BoneTransform values = new BoneTransform();
			// The end angle is rebuilt as start plus the wrapped difference, so 350 to 10 travels
			// +20 instead of -340.
			values.rx = curve(start.rx, start.rx + Mth.wrapDegrees(end.rx - start.rx), startSlope.rx, endSlope.rx,
					elapsed, duration);
			values.ry = curve(start.ry, start.ry + Mth.wrapDegrees(end.ry - start.ry), startSlope.ry, endSlope.ry,
					elapsed, duration);
			values.rz = curve(start.rz, start.rz + Mth.wrapDegrees(end.rz - start.rz), startSlope.rz, endSlope.rz,
					elapsed, duration);
			values.height = curve(start.height, end.height, startSlope.height, endSlope.height, elapsed, duration);
			values.shiftX = curve(start.shiftX, end.shiftX, startSlope.shiftX, endSlope.shiftX, elapsed, duration);
			values.shiftZ = curve(start.shiftZ, end.shiftZ, startSlope.shiftZ, endSlope.shiftZ, elapsed, duration);
			result.put(bone.id, values);
		}
		return result;
	}

	public static ActorMotion motion(ActorMotion from, ActorMotion to, ActorMotion outgoingVelocity,
			ActorMotion after, double elapsed, int duration) {
		// from and outgoingVelocity may be null, but to and after are dereferenced and must not
		// be. The incoming slope is the step from to to after, and the ground offset blends with
		// zero slopes.
		from = from == null ? new ActorMotion() : from;
		outgoingVelocity = outgoingVelocity == null ? new ActorMotion() : outgoingVelocity;
		return new ActorMotion(
				curve(from.x, to.x, outgoingVelocity.x, after.x - to.x, elapsed, duration),
				curve(from.y, to.y, outgoingVelocity.y, after.y - to.y, elapsed, duration),
				curve(from.z, to.z, outgoingVelocity.z, after.z - to.z, elapsed, duration),
				curve(from.yaw, from.yaw + Mth.wrapDegrees(to.yaw - from.yaw), outgoingVelocity.yaw,
						Mth.wrapDegrees(after.yaw - to.yaw), elapsed, duration),
				elapsed >= duration ? to.leadPlayer : from.leadPlayer,
				curve(from.groundOffset(), to.groundOffset(), 0f, 0f, elapsed, duration));
	}

	// Cubic Hermite blend; slopes are scaled to the span and capped so the curve never overshoots.
	public static float curve(float start, float end, float outgoing, float incoming, double elapsed, int duration) {
		// A duration below 1 is treated as 1, and t stays within 0-1 past either end.
		float t = Mth.clamp((float) (elapsed / Math.max(1, duration)), 0f, 1f);
		float difference = end - start;
		// A span under 1e-6 returns start, which also avoids dividing by nearly zero below.
		if (Math.abs(difference) < 1e-6f)
			return start;
		// Per-tick velocity times duration over the span gives a slope in span units. A slope
		// pointing against the span clamps to 0.
		float outSlope = Mth.clamp(outgoing * duration / difference, 0f, 3f);
		float inSlope = Mth.clamp(incoming * duration / difference, 0f, 3f);
		float total = outSlope + inSlope;
		// If the two slopes sum above 3, both are scaled so the sum is 3. Over 0 to 10 in 10
		// ticks, velocities of 2 per tick give slopes 2 and 2, scaled to 1.5 each.
		if (total > 3f) {
			outSlope *= 3f / total;
			inSlope *= 3f / total;
		}
		float t2 = t * t;
		float t3 = t2 * t;
		// With those numbers, t = 0.5 gives 0 + 10 * (0.5 + 0.1875 - 0.1875) = 5.
		return start + difference * (-2f * t3 + 3f * t2 + (t3 - 2f * t2 + t) * outSlope + (t3 - t2) * inSlope);
	}

	private AnimationEntry() {}
}
