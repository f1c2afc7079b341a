/*
 * Builds keyframed animations for a player and a companion sharing a bed: an entry onto the bed,
 * an endless rest loop, a morning wake with two kisses, and an exit walk. Each track is built the
 * same way. Pose helpers give bone angles for a tick, matching motion helpers give the actor's
 * offset and yaw, and put rounds and stores both as a keyframe, with face keys added for the
 * companion. Every track starts from the caller's current pose and motion, so each phase blends in
 * from wherever the previous one stopped. Head, hip, palm and floor placement are computed through
 * SleepTogetherRig.
 */
package pro.lordara.lovsplayer.sleep;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.Keyframe;
import pro.lordara.lovsplayer.anim.NpcAnimation;
import pro.lordara.lovsplayer.anim.PlayerRigPose;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;
import pro.lordara.lovsplayer.relationships.AffectionRig;

/** Deterministic two-actor sleep choreography. */
public final class SleepTogetherAnimation {
	/**
	 * Timeline in ticks. PLAYER_SETTLED and COMPANION_JOINS are AUTHORED_SETTLED and
	 * AUTHORED_JOINS rescaled by 127/288 (44.4 and 52.9, rounded). ENTRY covers the last rescaled
	 * key at 127. The kisses start 44 ticks apart and are each held KISS_HOLD ticks. The sit-up
	 * runs from RISE to WAKE - 1.
	 */
	public static final int ENTRY = 128, PLAYER_SETTLED = 44, COMPANION_JOINS = 53, KISS = 270, KISS_SECOND = 314, KISS_HOLD = 6, RISE = 362, BLEND = 24, CYCLE = 160, WAKE = 446, EXIT = 120, GREETING = 146, GREETING_END = 226;
	/**
	 * Ticks on the entry track's authored 0..288 clock, before entry() rescales them.
	 */
	private static final int AUTHORED_ENTRY = 289, AUTHORED_SETTLED = 100, AUTHORED_JOINS = 120;

	/**
	 * Accepts only tracks with the together_sleep_ prefix that base() gives, smooth set and at
	 * least two frames. A null name returns false instead of throwing.
	 */
	public static boolean ours(final NpcAnimation anim) {
		return anim.name != null && anim.name.startsWith("together_sleep_") && anim.frames.size() > 1 && anim.smooth;
	}

	/**
	 * Maps elapsed ticks to the track tick to sample. For affection_rest, the first BLEND ticks
	 * pass straight through and later ticks wrap linearly, so elapsed 200 gives 24 + 176 % 160 =
	 * 40. Names that are neither affection_rest nor a loop suffix play unchanged.
	 */
	public static double time(final NpcAnimation anim, final double elapsed) {
		if (anim.name.equals("affection_rest")) return elapsed < BLEND ? elapsed : BLEND + ((elapsed - BLEND) % CYCLE);
		if (!(anim.name.endsWith("_rest") || anim.name.endsWith("_pet") || anim.name.endsWith("_listen"))) return elapsed;
		// The eased lead-in keeps its midpoint, so elapsed 12 gives 24 * ease(0.5) = 12, but it
		// starts and ends at zero speed.
		if (elapsed < BLEND) return BLEND * ease(elapsed / BLEND);
		// Each cycle eases its phase, so elapsed 104 gives 24 + 160 * ease(0.5) = 104. Elapsed 184
		// wraps to phase 0, which is tick 24.
		return BLEND + CYCLE * ease(((elapsed - BLEND) % CYCLE) / CYCLE);
	}

	/**
	 * Smootherstep 6t^5 - 15t^4 + 10t^3 of the clamped input, with zero slope at both ends. Inputs
	 * outside 0..1 saturate, so ease(-3) = 0 and ease(0.5) = 0.5.
	 */
	public static float ease(double value) {
		value = Math.clamp(value, 0, 1);
		return (float) (value * value * value * (value * (value * 6 - 15) + 10));
	}

	/**
	 * Envelope that eases from 0 to 1 over start..apex, stays at 1 until release, then eases back
	 * to 0 by end. For example, gesture(12, 0, 12, 14, 24) = 1 * (1 - 0) = 1, while at tick 24 it
	 * gives 1 * (1 - 1) = 0. apex must differ from start and end from release.
	 */
	private static float gesture(final double tick, final int start, final int apex, final int release, final int end) {
		return ease((tick - start) / (apex - (double) start)) * (1 - ease((tick - release) / (end - (double) release)));
	}

	/**
	 * Every pose map here starts from this one, with an entry for each NpcBone in enum order. That
	 * is why bone() and pose.get(id) can assume every id is present.
	 */
	public static Map<String, BoneTransform> empty() {
		final LinkedHashMap<String, BoneTransform> bones = new LinkedHashMap<>();
		for (final NpcBone bone : NpcBone.values()) bones.put(bone.id, new BoneTransform());
		return bones;
	}

	/**
	 * Overwrites only the three rotations. Height and the other fields keep their values, and an
	 * id missing from the map makes pose.get return null.
	 */
	private static void bone(final Map<String, BoneTransform> pose, final String id, final float x, final float y, final float z) {
		final BoneTransform bone = pose.get(id);
		bone.rx = x;
		bone.ry = y;
		bone.rz = z;
	}

	/**
	 * Blends two poses over the full NpcBone set into a new map, counting bones missing from
	 * `from` as neutral. mix(p, p, 0) is used throughout to give a keyframe a map distinct from p.
	 */
	private static Map<String, BoneTransform> mix(final Map<String, BoneTransform> from, final Map<String, BoneTransform> to, final float amount) {
		final Map<String, BoneTransform> result = empty();
		for (final String id : result.keySet())
			result.put(id, BoneTransform.lerp(from.getOrDefault(id, new BoneTransform()), to.get(id), amount));
		return result;
	}

	/**
	 * Sleeping pose for one actor at a loop offset. The player lies on its back (root pitch -90,
	 * lowered 8), and petting raises its right arm. The companion is pitched -90 (-85 when
	 * petting) and rolled 52 or 70. When petting, its head is aimed through SleepTogetherRig.look.
	 */
	public static Map<String, BoneTransform> rest(final boolean player, final boolean petting, final double tick) {
		final Map<String, BoneTransform> pose = empty();
		// breath has a period of CYCLE ticks and sway half that, so offsets 0 and CYCLE give the
		// same pose and the loop closes without a jump.
		final float breath = (float) Math.sin(tick * Math.PI * 2 / CYCLE), sway = (float) Math.sin(tick * Math.PI * 4 / CYCLE);
		if (player) {
			bone(pose, "root", -90, 0, 0);
			pose.get("root").height = -8;
			bone(pose, "body", 8, 0, 0);
			bone(pose, "chest", 4, 0, 0);
			bone(pose, "head", 62 + breath * .55f, petting ? 13 : 9, 2);
			bone(pose, "right_arm", petting ? -43 : -9, petting ? -6 : -5, petting ? 38 : 12);
			bone(pose, "right_forearm", petting ? -65 : -24, 0, 0);
			bone(pose, "left_arm", -12, 5, -13);
			bone(pose, "left_forearm", -23, 0, 0);
			bone(pose, "right_leg", 0, 0, 3);
			bone(pose, "left_leg", -3, 0, -4);
			bone(pose, "left_shin", 7, 0, 0);
		} else {
			bone(pose, "root", petting ? -85 : -90, 0, petting ? 70 : 52);
			pose.get("root").height = -17.6f;
			// The ternary binds before the addition, so breathing is added only when not petting.
			// A petting body stays at 15.
			bone(pose, "body", petting ? 15 : 2 + breath * .45f, 0, 0);
			bone(pose, "chest", petting ? -15 : 1 + breath * .45f, 0, 0);
			bone(pose, "head", petting ? 24 + breath : 0, petting ? -16 : -8, petting ? 6 : 4);
			bone(pose, "right_arm", -18 + breath * .65f, 14, -12);
			bone(pose, "right_forearm", -42 + sway, 0, 0);
			bone(pose, "left_arm", -23, -12, 10);
			bone(pose, "left_forearm", -54, 0, 0);
			bone(pose, "right_leg", -16, 0, 4);
			bone(pose, "right_shin", 30, 0, 0);
			bone(pose, "left_leg", -7, 0, -5);
			bone(pose, "left_shin", 13, 0, 0);
			if (petting) SleepTogetherRig.look(pose, new Vector3f(-0.110000014f, -0.02700001f, .502f));
		}
		return pose;
	}

	/**
	 * The player gets a fixed offset. For the companion, the head point of its rest pose is
	 * computed with a zero-offset pivot. The returned offset is the fixed target minus that point:
	 * (.27, .49, .60), or (.27, .57, .63) when petting.
	 */
	public static ActorMotion restMotion(final boolean player, final boolean petting, final double tick, final BodyData body) {
		if (player) return new ActorMotion(.12f, 0, .37f, 180, false);
		final Map<String, BoneTransform> pose = rest(false, petting, tick);
		final ActorMotion pivot = new ActorMotion(0, 0, 0, 180, false);
		final Vector3f head = SleepTogetherRig.head(pose, body, pivot);
		final Vector3f target = new Vector3f(.27f, petting ? .57f : .49f, petting ? .63f : .60f);
		return new ActorMotion(target.x - head.x, target.y - head.y, target.z - head.z, 180, false);
	}

	/**
	 * Shared setup for every track: the prefix ours() checks, actor kind and phase, smooth keys,
	 * and bed-relative motion pivoting on the root centre.
	 */
	private static NpcAnimation base(final boolean player, final String phase, final int duration) {
		final NpcAnimation anim = new NpcAnimation();
		anim.name = "together_sleep_" + (player ? "player_" : "npc_") + phase;
		anim.duration = duration;
		anim.smooth = true;
		anim.headKeysOnly = true;
		anim.bedRelative = true;
		anim.rootPivot = "center";
		return anim;
	}

	/**
	 * Both eyes get the same closed amount. Brow and squint are fixed, so companion face keys vary
	 * only in eyes and smile.
	 */
	private static void face(final NpcAnimation anim, final int tick, final float closed, final float smile) {
		final NpcAnimation.FaceKey key = new NpcAnimation.FaceKey();
		key.tick = tick;
		key.facialKey = true;
		key.right = closed;
		key.left = closed;
		key.smile = smile;
		key.brow = .12f;
		key.squint = .08f;
		anim.faceKeys.add(key);
	}

	/**
	 * Rounds rotations and height to three decimals, so 12.34567 becomes 12.346. The rounding is
	 * written into the BoneTransform objects of the map passed in.
	 */
	private static void put(final NpcAnimation anim, final int tick, final Map<String, BoneTransform> pose, final ActorMotion motion) {
		for (final BoneTransform bone : pose.values()) {
			bone.rx = Math.round(bone.rx * 1000) / 1000f;
			bone.ry = Math.round(bone.ry * 1000) / 1000f;
			bone.rz = Math.round(bone.rz * 1000) / 1000f;
			bone.height = Math.round(bone.height * 1000) / 1000f;
		}
		anim.putFrame(tick, pose, motion);
	}

	public static NpcAnimation loop(final boolean player, final boolean petting, final BodyData body, final boolean slim,
	                                final Map<String, BoneTransform> from, final ActorMotion fromMotion, final float facialClosed) {
		return loop(player, petting, false, body, slim, from, fromMotion, facialClosed);
	}

	/**
	 * Tick 0 holds the caller's pose. Nine keys follow every 20 ticks from 24 to 184, covering
	 * rest offsets 0..160, which time() loops between 24 and 184. Listening adds a fixed lean and
	 * head turn to the player. Petting fits the player's right palm onto the companion's head at
	 * every key.
	 */
	public static NpcAnimation loop(final boolean player, final boolean petting, final boolean listening, final BodyData body, final boolean slim,
	                                final Map<String, BoneTransform> from, final ActorMotion fromMotion, final float facialClosed) {
		// The phase is pet_listen, listen, pet or rest. Each ends in a suffix that time() treats
		// as a loop.
		final NpcAnimation anim = base(player, listening ? petting ? "pet_listen" : "listen" : petting ? "pet" : "rest", 24000);
		put(anim, 0, from, fromMotion);
		BoneTransform heldArm = null, heldForearm = null;
		for (int tick = BLEND; tick <= 184; tick += 20) {
			final int offset = tick - BLEND;
			final Map<String, BoneTransform> pose = rest(player, petting, offset);
			final ActorMotion motion = restMotion(player, petting, offset, body);
			// Re-expresses the yaw within 180 degrees of the start yaw so blending turns the short
			// way. A start of 350 with a target of 180 gives 350 + wrap(-170) = 180. A start of
			// -170 gives -170 + wrap(350) = -180.
			motion.yaw = fromMotion.yaw + Mth.wrapDegrees(motion.yaw - fromMotion.yaw);
			if (player && listening) {
				pose.get("body").rx += 3;
				pose.get("chest").rx += 2;
				pose.get("head").rx += 2;
				pose.get("head").ry += 4;
				pose.get("head").rz -= 4;
				pose.get("root").shiftZ -= .6f;
			}
			if (player && petting) {
				// From the second key on, the arm starts from the previous fitted angles rather
				// than the rest arm, so each fitPalm call begins from the last solution.
				if (heldArm != null) {
					pose.put("right_arm", heldArm.copy());
					pose.put("right_forearm", heldForearm.copy());
				}
				final float detail = petting ? (float) Math.sin(offset * Math.PI * 4 / CYCLE) * .055f : 0;
				// The palm target is a point on the companion's head, taken from the companion's
				// own rest pose and motion at the same offset. A detail value, a sine with period
				// CYCLE/2 scaled by .055, is passed to it.
				final Vector3f head = SleepTogetherRig.headPoint(rest(false, petting, offset), body, restMotion(false, petting, offset, body), detail, -.505f, -.015f);
				SleepTogetherRig.fitPalm(pose, motion, head, slim);
				heldArm = pose.get("right_arm").copy();
				heldForearm = pose.get("right_forearm").copy();
				// At tick 184, the freshly fitted arm is dropped and the second key, the one put
				// at tick 24, is repeated. This makes the cycle end exactly where it restarts.
				if (tick == 184) {
					final Keyframe first = anim.frames.get(1);
					put(anim, tick, mix(first.pose, first.pose, 0), first.motion.copy());
					continue;
				}
			}
			put(anim, tick, pose, motion);
		}
		// The companion's face eases from the caller's facialClosed to fixed values at BLEND. The
		// identical key at BLEND + CYCLE keeps the face steady across the wrap.
		if (!player) {
			face(anim, 0, facialClosed, petting ? .42f : .60f);
			face(anim, BLEND, petting ? 0 : 1, petting ? .70f : .45f);
			face(anim, BLEND + CYCLE, petting ? 0 : 1, petting ? .70f : .45f);
		}
		return anim;
	}

	/** Scales the authored entry track onto the runtime clock. */
	public static NpcAnimation entry(final boolean player, final BodyData body, final boolean slim,
	                                 final Map<String, BoneTransform> from, final ActorMotion fromMotion) {
		// Built on the authored clock, then every tick is scaled by 127/288: 100 becomes 44, and
		// 288 becomes 127.
		final NpcAnimation anim = authoredEntry(player, body, slim, from, fromMotion);
		for (final Keyframe frame : anim.frames) frame.tick = Math.round(frame.tick * 127f / 288f);
		for (final NpcAnimation.FaceKey key : anim.faceKeys) key.tick = Math.round(key.tick * 127f / 288f);
		for (final NpcAnimation.Wink wink : anim.winks) {
			wink.tick = Math.round(wink.tick * 127f / 288f);
			// Winks are shortened by the same ratio but kept at least 4 ticks long, so 12 becomes
			// 5.
			wink.duration = Math.max(4, Math.round(wink.duration * 127f / 288f));
		}
		anim.duration = ENTRY;
		return anim;
	}

	private static NpcAnimation authoredEntry(final boolean player, final BodyData body, final boolean slim,
	                                          final Map<String, BoneTransform> from, final ActorMotion fromMotion) {
		// Both actors end at tick 288 on rest(..., false, 0), the first cycle pose of the
		// non-petting loop.
		final NpcAnimation anim = base(player, "enter", AUTHORED_ENTRY);
		final Map<String, BoneTransform> rest = rest(player, false, 0);
		final ActorMotion restMotion = restMotion(player, false, 0, body);
		restMotion.yaw = fromMotion.yaw + Mth.wrapDegrees(restMotion.yaw - fromMotion.yaw);
		// Tick 0 is the caller's pose and motion unchanged, so the entry starts without a jump.
		put(anim, 0, mix(from, from, 0), fromMotion.copy());
		if (player) {
			// The side is the sign of the start x, with zero counting as positive. walkYaw is
			// -side * 90, wrapped near the start yaw. Both walks end at x = side * .76, z = .12.
			final float side = fromMotion.x < 0 ? -1 : 1, walkYaw = fromMotion.yaw + Mth.wrapDegrees(-side * 90 - fromMotion.yaw);
			restMotion.yaw = walkYaw + Mth.wrapDegrees(restMotion.yaw - walkYaw);
			final BodyData playerBody = new BodyData();
			playerBody.scale = .9375f;
			playerBody.slim = slim;
			for (final int tick : new int[]{12, 24}) {
				// Two walking keys: the pose eases to neutral while one stride swings the legs,
				// peaking at tick 12 and gone by 24.
				final float amount = ease(tick / 24.0);
				final Map<String, BoneTransform> pose = mix(from, empty(), amount);
				final float stride = gesture(tick, 0, 12, 14, 24);
				bone(pose, "right_leg", -14 * stride, 0, 0);
				bone(pose, "left_leg", 10 * stride, 0, 0);
				bone(pose, "right_shin", 18 * stride, 0, 0);
				final ActorMotion motion = ActorMotion.lerp(fromMotion, new ActorMotion(side * .76f, fromMotion.y, .12f, walkYaw, false), amount);
				// bottom is fromMotion.y plus floorBottom of the start pose. y is then chosen so
				// that y plus the new pose's floorBottom equals it, keeping the lowest point at
				// the starting height.
				final float bottom = fromMotion.y + AffectionRig.floorBottom(PlayerRigPose.convert(from), new ActorMotion());
				motion.y = bottom - AffectionRig.floorBottom(PlayerRigPose.convert(pose), new ActorMotion());
				put(anim, tick, pose, motion);
			}
			final Map<String, BoneTransform> seat = entrySeat(true);
			bone(seat, "root", 0, 0, 0);
			seat.get("root").height = 0;
			bone(seat, "body", 24, 0, 0);
			bone(seat, "chest", 8, 0, 0);
			bone(seat, "right_leg", -40, 0, 4);
			bone(seat, "left_leg", -40, 0, -4);
			bone(seat, "right_shin", 65, 0, 0);
			bone(seat, "left_shin", 65, 0, 0);
			final Vector3f seatHip = new Vector3f(side * .41f, .11f, .12f);
			final ActorMotion seatMotion = SleepTogetherRig.atHip(PlayerRigPose.convert(seat), playerBody, walkYaw, seatHip);
			// Tick 36 is 55 percent of the way to the seat, in pose and from the last walking
			// motion.
			put(anim, 36, mix(anim.frames.getLast().pose, seat, .55f), ActorMotion.lerp(anim.frames.getLast().motion, seatMotion, .55f));
			put(anim, 48, seat, seatMotion);
			final Vector3f restHip = SleepTogetherRig.hip(PlayerRigPose.convert(rest), playerBody, restMotion);
			for (final int tick : new int[]{56, 64, 72, 84, 92, 100}) {
				// Ticks 56..100 swing from seat to rest, reaching amount 1 at tick 100. The hip
				// point and yaw follow the same curve. The leg chosen by side (right when side is
				// negative) bends between 48 and 90, fully from 64 to 70.
				final float amount = ease((tick - 48) / 52.0);
				final Map<String, BoneTransform> pose = mix(seat, rest, amount);
				final float bend = gesture(tick, 48, 64, 70, 90);
				pose.get(side < 0 ? "right_leg" : "left_leg").rx -= 18 * bend;
				pose.get(side < 0 ? "right_shin" : "left_shin").rx += 24 * bend;
				final Vector3f hip = new Vector3f(seatHip).lerp(restHip, amount);
				final ActorMotion motion = SleepTogetherRig.atHip(PlayerRigPose.convert(pose), playerBody,
					walkYaw + (restMotion.yaw - walkYaw) * ease((tick - 48) / 52.0), hip);
				put(anim, tick, pose, motion);
			}
			put(anim, 100, rest, restMotion.copy());
			for (final int tick : new int[]{112, 128, 152, 182, 230}) {
				final Map<String, BoneTransform> pose = mix(rest, rest, 0);
				// While lying, the right arm lifts up to 17 degrees from tick 104, fully between
				// 128 and 182, and is back down by 230.
				final float rise = gesture(tick, 104, 128, 182, 230);
				pose.get("right_arm").rx -= 17 * rise;
				pose.get("right_forearm").rx -= 12 * rise;
				put(anim, tick, pose, restMotion.copy());
			}
			put(anim, 288, rest, restMotion);
			return anim;
		}

		// Companion path: it stays put while its head and right arm react, walks to x = side *
		// .76, sits, swings into the lying pose and closes its eyes.
		face(anim, 0, 0, .35f);
		Map<String, BoneTransform> staring = from;
		// notice peaks from 44 to 66 and is 0 again at 120. Every bone then passes through
		// NpcBone.clamped. After the loop, staring holds the tick-120 pose, where notice is 0, as
		// the walk's start.
		for (final int tick : new int[]{22, 44, 66, 86, 104, 120}) {
			staring = mix(from, from, 0);
			final float notice = gesture(tick, 0, 44, 66, 120), breathe = (float) Math.sin(tick * Math.PI / 76);
			staring.get("body").rz += 2.5f * notice;
			staring.get("chest").rx += .8f * breathe;
			staring.get("head").rx += 3 + 4 * notice;
			staring.get("head").ry -= 5 * notice;
			staring.get("head").rz += 6 * notice;
			final Map<String, BoneTransform> call = empty();
			bone(call, "right_arm", -38, -12, 22);
			bone(call, "right_forearm", -100, 0, 0);
			for (final String id : List.of("right_arm", "right_forearm"))
				staring.put(id, BoneTransform.lerp(from.getOrDefault(id, new BoneTransform()), call.get(id), notice));
			for (final NpcBone bone : NpcBone.values()) staring.put(bone.id, bone.clamped(staring.get(bone.id)));
			put(anim, tick, staring, fromMotion.copy());
			face(anim, tick, .16f * notice, .35f + .35f * notice);
		}
		final NpcAnimation.Wink wink = new NpcAnimation.Wink();
		wink.tick = 60;
		wink.eye = 1;
		wink.duration = 12;
		anim.winks.add(wink);

		final float side = fromMotion.x < 0 ? -1 : 1, walkYaw = fromMotion.yaw + Mth.wrapDegrees(-side * 90 - fromMotion.yaw);
		// seatYaw is 180 expressed near walkYaw. It replaces restMotion's yaw so the final turn
		// goes the short way from walkYaw.
		final float seatYaw = walkYaw + Mth.wrapDegrees(180 - walkYaw);
		restMotion.yaw = seatYaw;
		for (final int tick : new int[]{136, 152, 168}) {
			// The walk runs from tick 120 to 168, with the stride peaking at 144..148. onFloor
			// receives the floor height fromMotion.y + .001 * body.scale.
			final float amount = ease((tick - AUTHORED_JOINS) / 48.0);
			final Map<String, BoneTransform> pose = mix(staring, empty(), amount);
			final float stride = gesture(tick, AUTHORED_JOINS, 144, 148, 168);
			bone(pose, "right_leg", -13 * stride, 0, 2);
			bone(pose, "right_shin", 19 * stride, 0, 0);
			bone(pose, "left_leg", 8 * stride, 0, -2);
			bone(pose, "body", 9 * amount, 0, 2 * side * amount);
			final ActorMotion motion = ActorMotion.lerp(fromMotion, new ActorMotion(side * .76f, fromMotion.y, .12f, walkYaw, false), amount);
			put(anim, tick, pose, SleepTogetherRig.onFloor(pose, body, motion, fromMotion.y + .001f * body.scale));
			face(anim, tick, 0, .60f);
		}
		final Map<String, BoneTransform> seat = entrySeat(false);
		bone(seat, "root", 0, 0, 0);
		seat.get("root").height = 0;
		bone(seat, "body", 36, 0, -3 * side);
		bone(seat, "chest", 14, 0, 0);
		bone(seat, "right_leg", -38, 0, 4);
		bone(seat, "left_leg", -38, 0, -4);
		bone(seat, "right_shin", 38, 0, 0);
		bone(seat, "left_shin", 38, 0, 0);
		bone(seat, "right_arm", 15, 0, 16);
		bone(seat, "left_arm", 15, 0, -16);
		bone(seat, "right_forearm", -15, 0, 0);
		bone(seat, "left_forearm", -15, 0, 0);
		final Vector3f seatHip = new Vector3f(side * .41f, .11f, .12f);
		final ActorMotion seatMotion = SleepTogetherRig.atHip(seat, body, walkYaw, seatHip);
		// Support point beside the hip, mirrored by side. It is used at full weight on the seat
		// and faded out while lying down.
		final Vector3f support = new Vector3f(side * .44f, .04f, .30f);
		SleepTogetherRig.supportPalm(seat, body, seatMotion, side > 0, support, 1);
		// Tick 184 is 55 percent from neutral to the seat, in pose and motion, then passed through
		// onFloor.
		final Map<String, BoneTransform> lowering = mix(empty(), seat, .55f);
		put(anim, 184, lowering, SleepTogetherRig.onFloor(lowering, body,
			ActorMotion.lerp(new ActorMotion(side * .76f, fromMotion.y, .12f, walkYaw, false), seatMotion, .55f), fromMotion.y + .001f * body.scale));
		put(anim, 200, seat, seatMotion);
		face(anim, 200, 0, .62f);

		final Vector3f restHip = SleepTogetherRig.hip(rest, body, restMotion);
		for (final int tick : new int[]{208, 216, 224, 232, 240, 250, 258, 268, 288}) {
			// Ticks 208..288 swing from seat to rest over 88 ticks. The first leg lifts between
			// 200 and 258 and the second between 218 and 274. The yaw reaches seatYaw by tick 268.
			final float amount = ease((tick - 200) / 88.0);
			final Map<String, BoneTransform> pose = mix(seat, rest, amount);
			final float firstReach = gesture(tick, 200, 216, 232, 258), secondReach = gesture(tick, 218, 238, 250, 274);
			final String first = side < 0 ? "right" : "left", second = side < 0 ? "left" : "right";
			pose.get(first + "_leg").rx -= 22 * firstReach;
			pose.get(first + "_shin").rx += 34 * firstReach;
			pose.get(second + "_leg").rx -= 17 * secondReach;
			pose.get(second + "_shin").rx += 26 * secondReach;
			pose.get("body").rz -= side * 7 * gesture(tick, 200, 220, 232, 268);
			final Vector3f hip = new Vector3f(seatHip).lerp(restHip, amount);
			final ActorMotion motion = SleepTogetherRig.atHip(pose, body,
				walkYaw + (seatYaw - walkYaw) * ease((tick - 200) / 68.0), hip);
			// Support weight falls from 1 at tick 224 to 0 at 250.
			SleepTogetherRig.supportPalm(pose, body, motion, side > 0, support, 1 - ease((tick - 224) / 26.0));
			put(anim, tick, pose, motion);
			// Eyes stay open until tick 242 and are fully closed at 288. The smile falls from .55
			// to .45.
			face(anim, tick, ease((tick - 242) / 46.0), .55f - .10f * amount);
		}
		put(anim, 288, rest, restMotion);
		face(anim, 288, 1, .45f);
		return anim;
	}

	/**
	 * Base sitting pose shared by the entry seats and kissPose, which override most of its bones.
	 * Player and companion differ in root height, body roll, head and right arm.
	 */
	private static Map<String, BoneTransform> entrySeat(final boolean player) {
		final Map<String, BoneTransform> pose = empty();
		bone(pose, "root", -8, 0, 0);
		pose.get("root").height = player ? -6 : -8;
		bone(pose, "body", 12, 0, player ? -3 : 5);
		bone(pose, "chest", -3, 0, 0);
		bone(pose, "head", 16, player ? 6 : -8, 2);
		bone(pose, "right_leg", -78, 0, 8);
		bone(pose, "left_leg", -70, 0, -9);
		bone(pose, "right_shin", 84, 0, 0);
		bone(pose, "left_shin", 92, 0, 0);
		bone(pose, "right_arm", player ? 12 : -32, 0, 16);
		bone(pose, "left_arm", 14, 0, -16);
		bone(pose, "right_forearm", -24, 0, 0);
		bone(pose, "left_forearm", -18, 0, 0);
		return pose;
	}

	/**
	 * With zero offset at restMotion's yaw, this computes the pose's head point and returns the
	 * target minus that point as the offset. JOML's sub works in place, so the caller's head
	 * vector also becomes that offset.
	 */
	private static ActorMotion entryHead(final Map<String, BoneTransform> pose, final BodyData body,
	                                     final ActorMotion restMotion, final Vector3f head) {
		final ActorMotion motion = new ActorMotion(0, 0, 0, restMotion.yaw, false);
		final Vector3f error = head.sub(SleepTogetherRig.head(pose, body, motion));
		motion.x = error.x;
		motion.y = error.y;
		motion.z = error.z;
		return motion;
	}

	/**
	 * For each listed tick, this samples wakePose and wakeMotion, wraps the yaw near the start,
	 * and blends from the caller's pose over the first 30 ticks (ease(20/30) ≈ .79 at tick 20).
	 * addMorningKisses then adds the kiss section.
	 */
	public static NpcAnimation wake(final boolean player, final BodyData body, final boolean slim,
	                                final Map<String, BoneTransform> from, final ActorMotion fromMotion) {
		final NpcAnimation anim = base(player, "wake", WAKE);
		for (final int tick : new int[]{0, 20, 40, 60, 80, 98, 116, 132, GREETING, 162, 182, 202, GREETING_END, RISE, 382, 400, 422, 445}) {
			final Map<String, BoneTransform> target = wakePose(player, tick);
			final ActorMotion motion = wakeMotion(player, tick, body);
			motion.yaw = fromMotion.yaw + Mth.wrapDegrees(motion.yaw - fromMotion.yaw);
			final Map<String, BoneTransform> pose = mix(from, target, ease(tick / 30.0));
			final ActorMotion out = ActorMotion.lerp(fromMotion, motion, ease(tick / 30.0));
			if (!player) {
				// The untracked head is kept so that tracking can be faded in and out.
				final BoneTransform autonomousHead = pose.get("head").copy();
				final Map<String, BoneTransform> playerPose = wakePose(true, tick);
				// The player's eye comes from the player's own wake pose and motion at the same
				// tick, so both tracks agree on it.
				final Vector3f eye = SleepTogetherRig.playerEye(playerPose, wakeMotion(true, tick, body));
				SleepTogetherRig.lookAt(pose, body, out, eye);
				final BoneTransform tracked = pose.get("head");
				tracked.rx = Math.clamp(tracked.rx, -45, 52);
				tracked.ry = Math.clamp(tracked.ry, -55, 55);
				// turn rises over ticks 98..140 and falls over 226..268, clipped to -45..52 pitch
				// and ±55 yaw.
				final float turn = ease((tick - 98) / 42.0) * (1 - ease((tick - GREETING_END) / 42.0));
				pose.put("head", BoneTransform.lerp(autonomousHead, tracked, turn));
			}
			// Tick 0 stores the caller's pose and motion exactly, so the wake continues from the
			// loop without a jump.
			if (tick == 0) {
				put(anim, tick, mix(from, from, 0), fromMotion.copy());
			} else put(anim, tick, pose, out);
			// Eyes stay closed until tick 58 and are open by 116. The smile rises from .45 to .75
			// between 116 and 146.
			if (!player) face(anim, tick, 1 - ease((tick - 58) / 58.0), .45f + .30f * ease((tick - 116) / 30.0));
		}
		addMorningKisses(anim, player, body, fromMotion);
		return anim;
	}

	public static int kissTick(final int index) { return index == 0 ? KISS : KISS_SECOND; }

	/**
	 * Returns the larger of two envelopes, one per kiss. Each rises over 3 ticks, holds until 12
	 * ticks after the kiss starts, and is gone by 24. Tick 273 gives 1, and tick 290 gives 1 -
	 * ease(8/12) ≈ .21.
	 */
	public static float kissCaption(final double tick) {
		float value = 0;
		for (int index = 0; index < 2; index++)
			value = Math.max(value, gesture(tick, kissTick(index), kissTick(index) + 3, kissTick(index) + 12, kissTick(index) + 24));
		return value;
	}

	/**
	 * The player keeps its greeting pose, held at GREETING_END, with a slight left-arm pull. The
	 * companion leans into two solved kiss poses, then settles into the seated wake pose at WAKE -
	 * 1.
	 */
	private static void addMorningKisses(final NpcAnimation anim, final boolean player, final BodyData body,
	                                     final ActorMotion fromMotion) {
		if (player) {
			for (final int tick : new int[]{GREETING + 98, KISS, KISS + KISS_HOLD, 294, KISS_SECOND, KISS_SECOND + KISS_HOLD, KISS_SECOND + KISS_HOLD + 22}) {
				final Map<String, BoneTransform> pose = wakePose(true, GREETING_END);
				// pull ramps from 244 to 270 and is released from 320 to 342, so it spans both
				// kisses.
				final float pull = gesture(tick, GREETING + 98, KISS, KISS_SECOND + KISS_HOLD, KISS_SECOND + KISS_HOLD + 22);
				pose.get("left_arm").rx -= 5 * pull;
				pose.get("left_forearm").rx -= 7 * pull;
				final ActorMotion motion = wakeMotion(true, GREETING_END, body);
				motion.yaw = fromMotion.yaw + Mth.wrapDegrees(motion.yaw - fromMotion.yaw);
				put(anim, tick, pose, motion);
			}
			return;
		}
		// wake always puts a key at GREETING_END, so this lookup succeeds when called from wake.
		final Keyframe greeting = anim.frames.stream().filter(frame -> frame.tick == GREETING_END).findFirst().orElseThrow();
		final Vector3f face = SleepTogetherRig.playerEye(wakePose(true, GREETING_END), wakeMotion(true, GREETING_END, body));
		// add works in place, so face and cheek are the same vector. The second target copies it
		// before offsetting.
		final Vector3f cheek = face.add(.18f, -.07f, -.035f);
		final Vector3f hip = new Vector3f(.40f, .18f, .55f);
		final Map<String, BoneTransform> kissPose = kissPose(body, cheek, hip, 65, 9);
		final Map<String, BoneTransform> kissPose2 = kissPose(body, new Vector3f(cheek).add(-.025f, .015f, -.015f), hip, 79, -11);
		// kissYaw is 65 wrapped near the start yaw, and kissYaw2 adds 14, matching the yaws 65 and
		// 79 the two poses were solved for.
		final float kissYaw = fromMotion.yaw + Mth.wrapDegrees(65 - fromMotion.yaw), kissYaw2 = kissYaw + 14;
		final Vector3f startHip = SleepTogetherRig.hip(greeting.pose, body, greeting.motion);
		// Tick 244 is 48 percent of the way from the greeting to the first kiss, in pose, hip and
		// yaw.
		final Map<String, BoneTransform> approachPose = mix(greeting.pose, kissPose, .48f);
		put(anim, GREETING + 98, approachPose,
			SleepTogetherRig.atHip(approachPose, body, greeting.motion.yaw + (kissYaw - greeting.motion.yaw) * .48f, new Vector3f(startHip).lerp(hip, .48f)));
		face(anim, GREETING + 98, .30f, .65f);
		put(anim, KISS, mix(kissPose, kissPose, 0), SleepTogetherRig.atHip(kissPose, body, kissYaw, hip));
		face(anim, KISS, 1, .10f);
		put(anim, KISS + KISS_HOLD, kissPose, SleepTogetherRig.atHip(kissPose, body, kissYaw, hip));
		face(anim, KISS + KISS_HOLD, 1, .10f);
		// At tick 294, between the kisses, the pose is halfway to the second kiss and leans back
		// 12 and 8 degrees with the eyes nearly open.
		final Map<String, BoneTransform> breakPose = mix(kissPose, kissPose2, .5f);
		breakPose.get("body").rx -= 12;
		breakPose.get("chest").rx -= 8;
		put(anim, 294, breakPose, SleepTogetherRig.atHip(breakPose, body, (kissYaw + kissYaw2) / 2, hip));
		face(anim, 294, .15f, .70f);
		put(anim, KISS_SECOND, mix(kissPose2, kissPose2, 0), SleepTogetherRig.atHip(kissPose2, body, kissYaw2, hip));
		face(anim, KISS_SECOND, 1, .10f);
		put(anim, KISS_SECOND + KISS_HOLD, kissPose2, SleepTogetherRig.atHip(kissPose2, body, kissYaw2, hip));
		face(anim, KISS_SECOND + KISS_HOLD, 1, .10f);
		final Map<String, BoneTransform> seated = wakePose(false, WAKE - 1);
		final ActorMotion seatedMotion = wakeMotion(false, WAKE - 1, body);
		final float seatedYaw = kissYaw2 + Mth.wrapDegrees(seatedMotion.yaw - kissYaw2);
		final Vector3f seatedHip = SleepTogetherRig.hip(seated, body, seatedMotion);
		// amount is 0 at tick 320 and 1 at 445. The yaw eases from tick 342 over 103 ticks. A
		// small head roll rises after the kiss and fades from RISE to RISE + 40.
		for (final int tick : new int[]{KISS_SECOND + KISS_HOLD + 22, RISE, 382, 400, 422, WAKE - 1}) {
			final float amount = ease((tick - (KISS_SECOND + KISS_HOLD)) / 125.0);
			final Map<String, BoneTransform> pose = mix(kissPose2, seated, amount);
			pose.get("head").rz += 3 * gesture(tick, KISS_SECOND + 8, KISS_SECOND + KISS_HOLD + 22, RISE, RISE + 40);
			final ActorMotion motion = SleepTogetherRig.atHip(pose, body,
				kissYaw2 + (seatedYaw - kissYaw2) * ease((tick - (KISS_SECOND + KISS_HOLD + 22)) / 103.0), new Vector3f(hip).lerp(seatedHip, amount));
			put(anim, tick, pose, motion);
			// wake already wrote face keys at these ticks. Removing them leaves one open-eyed,
			// smiling key per tick.
			anim.faceKeys.removeIf(key -> key.tick == tick);
			face(anim, tick, 0, .75f);
		}
		// The kiss keys were appended after wake's later keys, so a stable sort by tick restores
		// order.
		anim.faceKeys.sort(Comparator.comparingInt(key -> key.tick));
	}

	/**
	 * Searches eight angles of root, body, chest and head, within fixed bounds, to minimise
	 * kissError for the given yaw and hip. The head target is a fixed offset from the mouth
	 * target, so the head centre is constrained too.
	 */
	private static Map<String, BoneTransform> kissPose(final BodyData body, final Vector3f targetMouth,
	                                                   final Vector3f hip, final float yaw, final float roll) {
		final Map<String, BoneTransform> pose = entrySeat(false);
		pose.get("root").height = 0;
		bone(pose, "root", -22, 0, 8);
		bone(pose, "body", 28, 0, 0);
		bone(pose, "chest", 18, 0, 0);
		bone(pose, "head", 0, 0, roll);
		bone(pose, "right_arm", -26, -6, 18);
		bone(pose, "right_forearm", -34, 0, 0);
		bone(pose, "left_arm", 12, 0, -18);
		bone(pose, "left_forearm", -25, 0, 0);
		bone(pose, "right_leg", -66, 0, 10);
		bone(pose, "left_leg", -72, 0, -8);
		bone(pose, "right_shin", 112, 0, 0);
		bone(pose, "left_shin", 108, 0, 0);
		final Vector3f targetHead = new Vector3f(targetMouth).add(.26f, .16f, -.10f);
		// Parallel arrays, one entry per axis, giving the bone, whether the axis is horizontal (rz
		// for root, ry otherwise, rx when false) and its bounds. Axis 0 is root rx within -60..-5.
		final String[] ids = {"root", "root", "body", "body", "chest", "chest", "head", "head"};
		final boolean[] horizontal = {false, true, false, true, false, true, false, true};
		final float[] lower = {-60, -15, -25, -40, -35, -35, -45, -35}, upper = {-5, 20, 55, 40, 45, 35, 45, 35};
		// Coordinate descent over the listed joint angles with a halving step size.
		for (float step = 16; step >= .25f; step /= 2)
			for (int pass = 0; pass < 7; pass++)
				for (int axis = 0; axis < ids.length; axis++) {
					final BoneTransform bone = pose.get(ids[axis]);
					final float old = horizontal[axis] ? axis == 1 ? bone.rz : bone.ry : bone.rx;
					float bestValue = old;
					double bestError = kissError(pose, body, yaw, hip, targetMouth, targetHead);
					// The value is stepped once down and once up, each clamped, and the
					// lower-error value is kept; if neither improves, the old value is restored.
					// Seven step sizes, seven passes and eight axes give 1176 error evaluations.
					for (final int direction : new int[]{-1, 1}) {
						final float value = Math.clamp(old + direction * step, lower[axis], upper[axis]);
						if (horizontal[axis]) if (axis == 1) bone.rz = value; else bone.ry = value;
						else bone.rx = value;
						final double error = kissError(pose, body, yaw, hip, targetMouth, targetHead);
						if (error < bestError) {
							bestError = error;
							bestValue = value;
						}
					}
					if (horizontal[axis]) if (axis == 1) bone.rz = bestValue; else bone.ry = bestValue;
					else bone.rx = bestValue;
				}
		return pose;
	}

	/**
	 * Weighted squared distances: mouth error times 24 plus head error times .6. The mouth point
	 * is a head point offset by body.facial / 16 (y shifted by 8) and -.27.
	 */
	private static double kissError(final Map<String, BoneTransform> pose, final BodyData body,
	                                final float yaw, final Vector3f hip, final Vector3f mouth, final Vector3f head) {
		final ActorMotion motion = SleepTogetherRig.atHip(pose, body, yaw, hip);
		final Vector3f currentMouth = SleepTogetherRig.headPoint(pose, body, motion, body.facial.x / 16f,
			(body.facial.y - 8f) / 16f, -.27f);
		return currentMouth.distanceSquared(mouth) * 24 + SleepTogetherRig.head(pose, body, motion).distanceSquared(head) * .6;
	}

	private static Map<String, BoneTransform> wakePose(final boolean player, double tick) {
		// Between GREETING_END and RISE, the pose is frozen at GREETING_END, the greeting the kiss
		// section starts from.
		if (tick > GREETING_END && tick < RISE) tick = GREETING_END;
		final Map<String, BoneTransform> pose = rest(player, false, tick);
		// settle is 0 up to RISE and reaches 1 at RISE + 83 = WAKE - 1.
		final float settle = ease((tick - RISE) / 83f);
		final float turnToFace = ease((tick - 98) / 42f);
		// The two arm gestures overlap, peaking at 78..88 and 90..100 and gone by 146. The
		// companion raises its arms by up to 112 and 100 degrees. turnToFace, 0 before tick 98 and
		// 1 from 140, turns the player's head ry from 9 to -6 and tips the companion's root, body
		// and chest.
		final float rightStretch = gesture(tick, 38, 78, 88, 136), leftStretch = gesture(tick, 48, 90, 100, 146);
		if (player) {
			pose.get("right_arm").rx -= 12 * rightStretch;
			pose.get("right_forearm").rx += 8 * rightStretch;
			pose.get("left_arm").rx -= 8 * leftStretch;
			pose.get("head").ry = 9 - 15 * turnToFace;
		} else {
			pose.get("right_arm").rx -= 112 * rightStretch;
			pose.get("right_arm").rz -= 14 * rightStretch;
			pose.get("left_arm").rx -= 100 * leftStretch;
			pose.get("left_arm").rz += 16 * leftStretch;
			pose.get("right_forearm").rx += 20 * rightStretch;
			pose.get("left_forearm").rx += 27 * leftStretch;
			pose.get("body").rx += 6 * rightStretch - 19 * turnToFace;
			pose.get("chest").rx -= 24 * turnToFace;
			pose.get("right_arm").rx += 16 * turnToFace;
			pose.get("right_forearm").rx -= 10 * turnToFace;
			pose.get("head").rx -= 5 * rightStretch;
			pose.get("head").rz += 4 * leftStretch;
			pose.get("root").rx += 5 * turnToFace;
			pose.get("root").rz += 12 * turnToFace;
		}
		final Map<String, BoneTransform> seated = empty();
		bone(seated, "root", -12, 0, 0);
		seated.get("root").height = -5;
		bone(seated, "body", 5, 0, 0);
		bone(seated, "head", player ? 12 : 9, player ? -8 : 0, player ? 0 : 3);
		bone(seated, "right_leg", -80, 0, 8);
		bone(seated, "left_leg", -76, 0, -8);
		bone(seated, "right_shin", 88, 0, 0);
		bone(seated, "left_shin", 94, 0, 0);
		bone(seated, "right_arm", -18, 0, 8);
		bone(seated, "left_arm", -15, 0, -8);
		bone(seated, "right_forearm", -28, 0, 0);
		bone(seated, "left_forearm", -25, 0, 0);
		// A small body roll peaks at 380..396, during the sit-up.
		pose.get("body").rz += (player ? -2 : 4) * gesture(tick, 348, 380, 396, 434);
		return mix(pose, seated, settle);
	}

	/**
	 * Starts from the rest motion and blends from RISE to WAKE - 1 toward a fixed sitting offset
	 * with yaw 110 or 250.
	 */
	private static ActorMotion wakeMotion(final boolean player, final double tick, final BodyData body) {
		ActorMotion eased = restMotion(player, false, tick, body);
		final float unsettle = ease((tick - RISE) / 83f);
		if (!player) {
			final float turnToFace = ease((tick - 98) / 42f);
			final Vector3f start = SleepTogetherRig.head(rest(false, false, tick), body, eased);
			final Vector3f target = new Vector3f(.27f, .49f, .60f);
			final Vector3f headTarget = start.lerp(target, turnToFace);
			// The companion's head target moves from its rest head point to restMotion's
			// non-petting target as turnToFace rises. entryHead finds the offset that puts the
			// wake pose's head there.
			final Map<String, BoneTransform> awake = wakePose(false, Math.min(tick, GREETING_END));
			eased = entryHead(awake, body, eased, headTarget);
		}
		final ActorMotion unsettled = new ActorMotion(player ? .28f : -.36f, 0, .22f, player ? 110 : 250, false);
		return ActorMotion.lerp(eased, unsettled, unsettle);
	}

	public static NpcAnimation exit(final boolean player, final Map<String, BoneTransform> from, final ActorMotion fromMotion, final Vec3 exit) {
		final NpcAnimation anim = base(player, "exit", EXIT);
		// Target yaw from atan2 of the remaining offset, wrapped near the start yaw.
		float yaw = (float) Math.toDegrees(Math.atan2(-(exit.x - fromMotion.x), exit.z - fromMotion.z));
		yaw = fromMotion.yaw + Mth.wrapDegrees(yaw - fromMotion.yaw);
		for (int tick = 0; tick <= EXIT; tick += 4) {
			// Both actors run the same 0..119 cue script. The companion covers it in ticks 0..86,
			// then holds. The player waits until tick 28 and finishes at 120, so its tick 74 maps
			// to cue 59.5.
			final float playerCue = Math.clamp((tick - 28) * 119f / 92f, 0, 119), npcCue = Math.clamp(tick * 119f / 86f, 0, 119);
			final float cue = player ? playerCue : npcCue;
			// lift reaches neutral by cue 52. steps moves x and z from cue 48 to 119, and y moves
			// from cue 68 to 103.
			final float lift = ease(cue / 52.0), steps = ease((cue - 48) / 71.0);
			final float leftDraw = gesture(cue, 46, 68, 72, 94), rightStep = gesture(cue, 72, 94, 100, 119);
			final Map<String, BoneTransform> pose = mix(from, empty(), lift);
			pose.get("body").rx += 6 * gesture(cue, 0, 20, 30, 64);
			pose.get("right_leg").rx += -20 * leftDraw + 12 * rightStep;
			pose.get("left_leg").rx += 12 * leftDraw - 18 * rightStep;
			pose.get("right_shin").rx += 27 * leftDraw;
			pose.get("left_shin").rx += 24 * rightStep;
			pose.get("right_arm").rx += 9 * leftDraw - 9 * rightStep;
			pose.get("left_arm").rx -= 9 * leftDraw - 9 * rightStep;
			pose.get("head").ry += 12 * gesture(cue, 28, 48, 66, 100);
			final ActorMotion motion = new ActorMotion(fromMotion.x + (float) (exit.x - fromMotion.x) * steps,
				fromMotion.y + (float) (exit.y - fromMotion.y) * ease((cue - 68) / 35.0),
				fromMotion.z + (float) (exit.z - fromMotion.z) * steps,
				fromMotion.yaw + (yaw - fromMotion.yaw) * ease((cue - 20) / 44.0), false);
			// Sideways drift of up to .18 toward the exit x, peaking at cue 30..60 and gone by cue
			// 100, so the last key ends on the exit.
			if (!player) motion.x += Math.signum((float) exit.x - fromMotion.x) * .18f * gesture(cue, 0, 30, 60, 100);
			put(anim, tick, pose, motion);
			if (!player) face(anim, tick, 0, .65f);
		}
		return anim;
	}

	private SleepTogetherAnimation() {}
}
