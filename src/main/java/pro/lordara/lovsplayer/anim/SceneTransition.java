/*
 * Blends each session actor between its world state and its scene placement. enter and join
 * capture the start and end position, yaw, bone pose and scale of each actor, and leave captures
 * the reverse toward grounded end points. The per-actor lists are filled in actor order and read
 * back by actor.slot, so slots must match that order. Callers then sample pose, scale, target and
 * heading with elapsed ticks running from 0 to ticks.
 */
package pro.lordara.lovsplayer.anim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.Appearance;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;
import pro.lordara.lovsplayer.relationships.AffectionRig;
import pro.lordara.lovsplayer.sleep.SleepTogetherAnimation;

/** Mode entry/exit. */
public final class SceneTransition {
	/**
	 * resume is the scene time at which targets are sampled: 12 for a fresh entry, or the
	 * session's current elapsed time when joining.
	 */
	public boolean leaving, joining; public int ticks; public double resume = 12;
	public List<Vec3> from = new ArrayList<>(), to = new ArrayList<>();
	public List<java.util.Map<String, pro.lordara.lovsplayer.npc.BoneTransform>> poses = new ArrayList<>(), ends = new ArrayList<>();
	public List<Float> yaw = new ArrayList<>(), endYaw = new ArrayList<>(), scales = new ArrayList<>(), startScales = new ArrayList<>();
	public List<Boolean> enabled = new ArrayList<>();

	/** Starts from stored body size to the fixed scene size. */
	public static SceneTransition enter(SessionState state, List<Float> pitch) {
		return enter(state, pitch, false);
	}

	/** Starts at the current elapsed time; the waiting partner begins already in place. */
	public static SceneTransition join(SessionState state, List<Float> pitch) {
		return enter(state, pitch, true);
	}

	private static SceneTransition enter(SessionState state, List<Float> pitch, boolean join) {
		SceneTransition out = new SceneTransition(); out.joining = join; out.resume = join ? state.elapsed : 12;
		double distance = 0;
		for (SessionState.Actor actor : state.actors) {
			Vec3 targetPos = state.target(actor, out.resume, 12);
			java.util.Map<String, BoneTransform> targetPose = state.rigPose(actor, out.resume, 12);
			// When joining, the slot-1 actor starts already at its target position, yaw, pose and
			// scale, so it does not visibly move.
			boolean host = join&&actor.slot==1;
			out.enabled.add(state.sceneActive(actor.id));
			out.from.add(host ? targetPos : actor.from()); out.to.add(targetPos);
			out.yaw.add(host ? state.heading(actor, out.resume, 12) : actor.fromYaw); out.endYaw.add(state.heading(actor, out.resume, 12));
			// The rest pose keeps only the head pitch, taken from the caller's pitch list by slot.
			java.util.Map<String, BoneTransform> rest = SleepTogetherAnimation.empty(); rest.get("head").rx = pitch.get(actor.slot);
			out.poses.add(host ? targetPose : rest); out.ends.add(targetPose);
			// Slot 0 ends at .9375 while the other slots end at the scene rig's scale.
			out.startScales.add(host?Appearance.sceneRig().scale:.9375f); out.scales.add(actor.slot==0?.9375f:Appearance.sceneRig().scale);
			// Only active participants affect the transition length.
			if (state.sceneActive(actor.id)) distance = Math.max(distance, out.from.get(actor.slot).distanceTo(targetPos));
		}
		// For example, a distance of 1.5 gives 20+15 = 35 ticks. A distance of 0 gives the minimum
		// of 24, and anything over 2.8 gives the maximum of 48.
		out.ticks = Math.clamp(20+(int)Math.ceil(distance*10), 24, 48); return out;
	}

	/** Builds a fixed-length exit toward the given positions. */
	public static SceneTransition leave(SessionState state, List<Vec3> groundedEnds) {
		// Starts are sampled at the current elapsed time. The start scale comes from any running
		// transition, so an exit that interrupts an entrance continues from the body's current
		// size.
		SceneTransition out = new SceneTransition(); out.leaving = true; out.ticks = 32; double approach = state.joinTime(state.clock, 0);
		for (SessionState.Actor actor : state.actors) { out.enabled.add(state.sceneActive(actor.id)); out.from.add(state.target(actor, state.elapsed, approach)); out.to.add(groundedEnds.get(actor.slot)); out.yaw.add(state.heading(actor, state.elapsed, approach)); out.endYaw.add(out.yaw.get(actor.slot)); out.poses.add(state.rigPose(actor, state.elapsed, approach)); out.ends.add(SleepTogetherAnimation.empty()); out.startScales.add(state.transition!=null?state.transition.scale(actor.slot,state.elapsed):actor.slot==0?.9375f:Appearance.sceneRig().scale); out.scales.add(.9375f); } return out;
	}

	public java.util.Map<String, BoneTransform> pose(int index, double elapsed) {
		float u = (float) java.lang.Math.clamp(elapsed / ticks, 0., 1.);
		SleepTogetherAnimation.ease(u);
		java.util.Map<String, BoneTransform> out = SleepTogetherAnimation.empty();
		for (NpcBone bone : NpcBone.values()) {
			// When leaving, the arms finish by 65% while the other bones start at 8%. When
			// entering, every bone waits until 45% before blending.
			float blend = leaving ? bone.id.contains("arm") ? SleepTogetherAnimation.ease(u/.65) : SleepTogetherAnimation.ease((u-.08)/.92) : SleepTogetherAnimation.ease((u-.45)/.55);
			BoneTransform a = poses.get(index).getOrDefault(bone.id, new BoneTransform()), b = ends.get(index).getOrDefault(bone.id, new BoneTransform()), value = BoneTransform.lerp(a, b, blend);
			// Rotations are re-blended with wrapDegrees so that 170 to -170 turns 20 degrees
			// through 180 rather than 340.
			value.rx = a.rx + Mth.wrapDegrees(b.rx-a.rx) * blend; value.ry = a.ry + Mth.wrapDegrees(b.ry-a.ry) * blend; value.rz = a.rz + Mth.wrapDegrees(b.rz-a.rz) * blend; out.put(bone.id, value);
		}
		if(!leaving){  // approximate walking: alternating pitch-only strides grounded by the feet curve
			// The stride count is ceil(distance/.85), at least 1, so a 2 m walk makes 3 sine
			// cycles. The walk fades in over the first 12% and out between 60% and 85%, and
			// distances under .35 lower the amplitude.
			double distance=from.get(index).subtract(to.get(index)).horizontalDistance(); float walk=SleepTogetherAnimation.ease(u/.12)*(1-SleepTogetherAnimation.ease((u-.6)/.25)), stride=(float)Math.sin(u*Math.PI*2*java.lang.Math.max(1,Math.ceil(distance/.85)))*walk*(float)Math.min(1,distance/.35);
			// Each shin bends only during its own half of the stride cycle.
			out.get("right_leg").rx -= 16*stride; out.get("left_leg").rx += 16*stride; out.get("right_shin").rx += java.lang.Math.max(0,stride)*18; out.get("left_shin").rx += java.lang.Math.max(0,-stride)*18; out.get("right_arm").rx += 4*stride; out.get("left_arm").rx -= 4*stride;
		}
		// Clamping happens after the stride offsets so the added pitch stays within each bone's
		// limits.
		for (NpcBone bone : NpcBone.values()) bone.clamp(out.get(bone.id)); return out;
	}

	public float scale(int index, double elapsed) { return Mth.lerp(SleepTogetherAnimation.ease(elapsed/ticks), startScales.get(index), scales.get(index)); }
	/**
	 * The floor offset is rescaled relative to the .9375 baseline size.
	 */
	private float foot(java.util.Map<String, BoneTransform> pose, float s){ return AffectionRig.floorBottom(pose,new ActorMotion())*s/.9375f; }
	/** Grounds the currently visible, still-scaling body. */
	public Vec3 target(int index, double elapsed) {
		// The early returns give the exact start and end points at or outside the ends of the time
		// range.
		float u=(float)java.lang.Math.clamp(elapsed/ticks,0,1), w=SleepTogetherAnimation.ease(u); Vec3 start=from.get(index),end=to.get(index), p=start.lerp(end,w); if(elapsed<=0)return start; if(elapsed>=ticks)return end;
		float fromScale=startScales.get(index), toScale=scales.get(index);
		double fromFloor=start.y+foot(poses.get(index),fromScale), toFloor=end.y+foot(ends.get(index),toScale);
		// Floor height blends over the whole exit, or over the second half of an entrance.
		float floorW=SleepTogetherAnimation.ease((u-(leaving?0:.5))/(leaving?1:.5));
		double floor=fromFloor+(toFloor-fromFloor)*floorW;
		// Subtracting the current pose's foot offset at the current scale keeps the feet on the
		// blended floor while both pose and size change.
		return new Vec3(p.x,floor-foot(pose(index,elapsed),scale(index,elapsed)),p.z);
	}
	/** Turns toward the walking direction first, then to the final yaw. */
	public float heading(int index, double elapsed){
		// When entering and moving more than .2 horizontally, the actor faces the walking
		// direction within the first 20% and turns to the final yaw over the last 40%.
		float u=(float)java.lang.Math.clamp(elapsed/ticks,0,1), start=yaw.get(index),end=endYaw.get(index); Vec3 delta=to.get(index).subtract(from.get(index)); if(!leaving&&delta.horizontalDistance()>.2){float toward=(float)Math.toDegrees(Math.atan2(-delta.x,delta.z)),face=start+Mth.wrapDegrees(toward-start)*SleepTogetherAnimation.ease(u/.2);return face+Mth.wrapDegrees(end-face)*SleepTogetherAnimation.ease((u-.6)/.4);}
		return start+Mth.wrapDegrees(end-start)*SleepTogetherAnimation.ease(u);
	}
}
