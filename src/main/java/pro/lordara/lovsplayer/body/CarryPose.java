/*
 * Builds the reclined carried-body pose and the carrier's supporting arm pose as bone rotation
 * maps, plus the pelvis anchor relative to the carrier. apply blends fixed target angles into a
 * copy of the incoming map by a weight. walking and petHead add motion on top of such a map. Every
 * write goes through set, which works on a copy of the bone and clamps it through that bone's
 * limits.
 */
package pro.lordara.lovsplayer.body;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;

public final class CarryPose {
	private static final float RECLINE = 55;

	/** Pelvis anchor at unit model scale and no vertical offset. */
	public static Vec3 offset(float yaw) { return offset(yaw, 1, 0); }

	/**
	 * Places the carried pelvis beside the carrier facing {@code yaw}, accounting for the reclined
	 * body, the model scale and a vertical position offset.
	 */
	public static Vec3 offset(float yaw, float modelScale, float positionOffsetY) {
		// A non-finite scale falls back to 1 and small scales are floored at 0.05.
		double scale = Float.isFinite(modelScale) ? Math.max(0.05f, modelScale) : 1;
		double tilt = Math.toRadians(RECLINE);
		// At scale 1 with no offset, the height is 1.05 - (1.501 - 0.75*cos55°) ≈ 1.05 - 1.071 ≈
		// -0.021.
		double height = 1.05 - scale * (1.501 - 0.75 * Math.cos(tilt))
				- (Float.isFinite(positionOffsetY) ? positionOffsetY : 0);
		// At scale 1 this is 0.75*sin55° ≈ 0.614 minus 0.10, so about 0.514 across the facing
		// direction.
		double side = scale * 0.75 * Math.sin(tilt) - 0.10;
		double a = Math.toRadians(yaw);
		return new Vec3(-Math.sin(a) * 0.42 + Math.cos(a) * side, height,
				Math.cos(a) * 0.42 + Math.sin(a) * side);
	}

	public static Map<String, BoneTransform> apply(Map<String, BoneTransform> original, float weight) {
		float w = Float.isFinite(weight) ? Math.max(0, Math.min(1, weight)) : 0;
		// The new map means the caller's map keeps its original entries.
		var pose = new HashMap<>(original);
		set(pose, NpcBone.ROOT, -RECLINE, 0, 0, w);
		set(pose, NpcBone.BODY, -5, 0, 0, w);
		set(pose, NpcBone.CHEST, 0, 0, 0, w);
		set(pose, NpcBone.HEAD, 8, -35, 8, w);

		// A sign of -1 selects the right side and +1 the left. Legs mirror their yaw and roll by
		// sign, while the arms use separate angles per side.
		for (int sign : new int[]{-1, 1}) {
			set(pose, sign < 0 ? NpcBone.RIGHT_LEG : NpcBone.LEFT_LEG, -69, sign * 4, sign * 3, w);
			set(pose, sign < 0 ? NpcBone.RIGHT_SHIN : NpcBone.LEFT_SHIN, 100, 0, 0, w);
			set(pose, sign < 0 ? NpcBone.RIGHT_ARM : NpcBone.LEFT_ARM, sign < 0 ? 12 : -12,
					sign < 0 ? -37 : 31, sign < 0 ? 71 : 20, w);
			set(pose, sign < 0 ? NpcBone.RIGHT_FOREARM : NpcBone.LEFT_FOREARM, sign < 0 ? -81 : -17, 0, 0, w);
		}
		return pose;
	}

	private static void set(Map<String, BoneTransform> pose, NpcBone bone, float x, float y, float z, float w) {
		// Bones missing from the map start from a fresh transform; the blend writes to copy()
		// rather than to the stored transform.
		BoneTransform b = pose.getOrDefault(bone.id, new BoneTransform()).copy();
		// This is a linear blend: w = 0 keeps the angle and w = 1 reaches the target. For example,
		// w = 0.5 from 0 toward -55 gives -27.5.
		b.rx += (x - b.rx) * w;
		b.ry += (y - b.ry) * w;
		b.rz += (z - b.rz) * w;
		pose.put(bone.id, bone.clamped(b));
	}

	/** Right hand rises to the carried head and pats it, blending in and out over eighty ticks. */
	public static void petHead(Map<String, BoneTransform> pose, float age) {
		if (!Float.isFinite(age) || age < 0 || age >= 80) return;
		// The envelope ramps up over the first 16 ticks and down over the last 16 before
		// smoothstep; at age 8 it is 0.5, which smoothstep keeps at 0.5.
		float in = Math.max(0, Math.min(1, Math.min(age / 16, (80 - age) / 16)));
		in = in * in * (3 - 2 * in);
		// The pat starts after the ramp-in and uses a 32-tick period with a ±4-degree forearm
		// swing.
		float stroke = (float)Math.sin(Math.max(0, age - 16) * Math.PI / 16) * 4;
		set(pose, NpcBone.RIGHT_ARM, -39, -7, 114, in);
		set(pose, NpcBone.RIGHT_FOREARM, -65 + stroke, 0, 0, in);
	}

	/** Keeps the carried reclined body while the two legs swing out of step. */
	public static Map<String, BoneTransform> walking(
			Map<String, BoneTransform> original, float weight, float phase, float speed) {
		var pose = apply(original, weight);
		if (!Float.isFinite(phase) || !Float.isFinite(speed)) return pose;
		// A speed of 0.5 or more gives the full swing, which is then scaled by the same clamped
		// weight that apply uses.
		float amount = Math.max(0, Math.min(1, speed * 2))
				* (Float.isFinite(weight) ? Math.max(0, Math.min(1, weight)) : 0);
		for (int side = 0; side < 2; side++) {
			NpcBone leg = side == 0 ? NpcBone.RIGHT_LEG : NpcBone.LEFT_LEG;
			// get is non-null here because apply always stored both legs; the value is re-clamped
			// after the in-place change.
			pose.get(leg.id).rx += (float)Math.sin(phase + side * 0.35f) * amount * 1.2f;
			pose.put(leg.id, leg.clamped(pose.get(leg.id)));
			// The left shin uses a smaller, offset wave with a slowly drifting phase, so the two
			// shins don't move in lockstep.
			float organic = side == 0 ? (float)Math.sin(phase)
					: (float)(0.85 * Math.sin(phase + 1.8 + 0.25 * Math.sin(phase * 0.43)));
			float sway = organic * amount;
			NpcBone shin = side == 0 ? NpcBone.RIGHT_SHIN : NpcBone.LEFT_SHIN;
			pose.get(shin.id).rx += sway * 6f;
			pose.put(shin.id, shin.clamped(pose.get(shin.id)));
		}
		return pose;
	}

	/** Support grip for the carrier's arms at the player-model scale. */
	public static Map<String, BoneTransform> playerArms() {
		var pose = new HashMap<String, BoneTransform>();
		supportArm(pose, NpcBone.RIGHT_ARM, NpcBone.RIGHT_FOREARM, 0.90, 0.34);
		supportArm(pose, NpcBone.LEFT_ARM, NpcBone.LEFT_FOREARM, 1.04, 0.43);
		return pose;
	}

	/** Solves the two bend angles required for a forearm palm to reach the carried back. */
	private static void supportArm(Map<String, BoneTransform> pose, NpcBone arm, NpcBone forearm,
			double height, double forward) {
		double scale = 0.9375;
		double upper = 0.25 * scale;
		double lower = 0.375 * scale;
		// down is the vertical drop from the shoulder at 1.376*scale to the target height. The law
		// of cosines then gives the elbow bend, and clamping to [-1, 1] fully straightens or folds
		// the arm when the target is out of reach.
		double down = 1.376 * scale - height;
		double cosine = (down * down + forward * forward - upper * upper - lower * lower)
				/ (2.0 * upper * lower);
		double bend = -Math.acos(Math.max(-1, Math.min(1, cosine)));
		// The shoulder aims at the target, minus the angle that the bent forearm adds.
		double shoulder = Math.atan2(-forward, down) -
				Math.atan2(lower * Math.sin(bend), upper + lower * Math.cos(bend));
		set(pose, arm, (float)Math.toDegrees(shoulder), 0, 0, 1);
		set(pose, forearm, (float)Math.toDegrees(bend), 0, 0, 1);
	}

	private CarryPose() {}
}
