/*
 * Runs a per-tick spring simulation of breast bounce and sway, driven by entity movement, body yaw
 * change and the tick-to-tick change of sampled bone poses. tick must run once per tick. The first
 * call only records position and yaw, and later calls take deltas against those values. The O
 * fields hold the previous tick's values so callers can interpolate between ticks. The R fields
 * are a second channel that differs from the first only when dualPhysics is set.
 */
package pro.lordara.lovsplayer.body;

import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.BreastData;
import pro.lordara.lovsplayer.npc.NpcBone;

public final class BodyPhysics {
	public float breastBounce, breastBounceO, breastSway, breastSwayO;
	private float breastBounceVel, breastSwayVel;
	public float breastBounceR, breastBounceRO, breastSwayR, breastSwayRO;
	private float breastBounceRVel, breastSwayRVel;
	private float prevAnimRoot, prevAnimLean, prevAnimArms, prevAnimSpread;
	private double prevPx, prevPy, prevPz;
	private float prevBodyRot;
	private boolean physicsInit = false;

	public void tick(LivingEntity entity, BodyData d, Map<String, BoneTransform> sampled) {
		// The snapshot is taken before any early return, so interpolation has matching previous
		// values even on the first tick or a disabled tick.
		breastBounceO = breastBounce;
		breastSwayO = breastSway;
		breastBounceRO = breastBounceR;
		breastSwayRO = breastSwayR;
		BreastData b = d.breast;
		if (!physicsInit) {
			prevPx = entity.getX();
			prevPy = entity.getY();
			prevPz = entity.getZ();
			prevBodyRot = entity.yBodyRot;
			physicsInit = true;
			return;
		}
		double dx = entity.getX() - prevPx, dy = entity.getY() - prevPy, dz = entity.getZ() - prevPz;
		prevPx = entity.getX();
		prevPy = entity.getY();
		prevPz = entity.getZ();
		float yawDelta = Mth.wrapDegrees(entity.yBodyRot - prevBodyRot);
		prevBodyRot = entity.yBodyRot;
		// When disabled, values lose a quarter each tick (20 becomes 15, then 11.25) and
		// velocities are zeroed, so re-enabling starts from rest.
		if (b == null || !b.enabled || !b.physics) {
			breastBounce *= 0.75f;
			breastSway *= 0.75f;
			breastBounceR *= 0.75f;
			breastSwayR *= 0.75f;
			breastSwayVel = 0;
			breastBounceVel = 0;
			breastSwayRVel = 0;
			breastBounceRVel = 0;
			return;
		}
		float horizontal = (float)Math.sqrt(dx * dx + dz * dz);
		// The walking oscillation scales with the horizontal distance moved this tick, so a
		// stationary entity contributes nothing.
		float step = horizontal * 26f * (float)Math.sin(entity.tickCount * 0.62);
		float animBounce = 0, animSway = 0;
		if (sampled != null && !sampled.isEmpty()) {
			var rootT = sampled.get(NpcBone.ROOT.id);
			var chestT = sampled.get(NpcBone.CHEST.id);
			var bodyT = sampled.get(NpcBone.BODY.id);
			var rArmT = sampled.get(NpcBone.RIGHT_ARM.id);
			var lArmT = sampled.get(NpcBone.LEFT_ARM.id);
			float rootH = rootT == null ? 0 : rootT.height;
			float lean = (chestT == null ? 0 : chestT.rx) + (bodyT == null ? 0 : bodyT.rx);
			float twist = (chestT == null ? 0 : chestT.rz) + (bodyT == null ? 0 : bodyT.rz);
			float arms = ((rArmT == null ? 0 : rArmT.rx) + (lArmT == null ? 0 : lArmT.rx)) * 0.5f;
			float spread = ((rArmT == null ? 0 : rArmT.rz) - (lArmT == null ? 0 : lArmT.rz)) * 0.5f;
			// Bounce uses only the change since the last sample, so a held pose settles; twist
			// feeds sway as an absolute value.
			animBounce = -(rootH - prevAnimRoot) * 9f + (lean - prevAnimLean) * 1.4f + (arms - prevAnimArms) * 0.55f;
			animSway = twist * 0.35f + (spread - prevAnimSpread) * 0.3f;
			prevAnimRoot = rootH;
			prevAnimLean = lean;
			prevAnimArms = arms;
			prevAnimSpread = spread;
		} else {
			// After an empty sample the next non-empty sample is differenced against zero.
			prevAnimRoot = 0;
			prevAnimLean = 0;
			prevAnimArms = 0;
			prevAnimSpread = 0;
		}
		// Downward movement pushes bounce up, so dy = -0.1 contributes +6.
		float baseBounce = (float)(-dy * 60) + step + animBounce;
		float baseSway = -yawDelta * 0.55f + (float)(dx + dz) * 6f + animSway;
		// Adding phase to baseBounce turns the right side's step term from sin(t) into sin(t +
		// 0.9), so the two sides step out of sync.
		float phase = b.dualPhysics ? horizontal * 26f * (float)(Math.sin(entity.tickCount * 0.62 + 0.9) - Math.sin(entity.tickCount * 0.62)) : 0;
		float split = b.dualPhysics ? yawDelta * 0.25f : 0;
		float targetBounceL = Mth.clamp(baseBounce, -38f, 38f);
		float targetBounceR = Mth.clamp(baseBounce + phase, -38f, 38f);
		float targetSwayL = Mth.clamp(baseSway + split, -32f, 32f);
		float targetSwayR = Mth.clamp(baseSway - split, -32f, 32f);
		// Damped spring where each tick velocity gains stiffness times the gap and loses 30%;
		// bounce clamped to 0.05–3 gives stiffness 0.007–0.42.
		float stiffness = 0.14f * Mth.clamp(b.bounce, 0.05f, 3f);
		float damping = 0.30f;
		breastBounceVel += (targetBounceL - breastBounce) * stiffness - breastBounceVel * damping;
		breastSwayVel += (targetSwayL - breastSway) * stiffness - breastSwayVel * damping;
		breastBounce = Mth.clamp(breastBounce + breastBounceVel, -45f, 45f);
		breastSway = Mth.clamp(breastSway + breastSwayVel, -40f, 40f);
		if (b.dualPhysics) {
			breastBounceRVel += (targetBounceR - breastBounceR) * stiffness - breastBounceRVel * damping;
			breastSwayRVel += (targetSwayR - breastSwayR) * stiffness - breastSwayRVel * damping;
			breastBounceR = Mth.clamp(breastBounceR + breastBounceRVel, -45f, 45f);
			breastSwayR = Mth.clamp(breastSwayR + breastSwayRVel, -40f, 40f);
		} else {
			// Without dual physics the right channel copies the left, velocity included, so
			// turning dual on later continues without a jump.
			breastBounceR = breastBounce;
			breastSwayR = breastSway;
			breastBounceRVel = breastBounceVel;
			breastSwayRVel = breastSwayVel;
		}
	}
}
