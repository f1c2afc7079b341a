/*
 * Keeps one head-motion state per entity and advances it at most once per game tick, so every
 * render layer reads the same values. sample resets the state after the first call, a gap of more
 * than five ticks or a tick rollback. It then eases the gaze toward the live viewer or toward the
 * target stored by setLocalTarget, runs a damped spring for hair sway driven by head turning, and
 * schedules blinks with per-entity jitter. gazeX, gazeY, hair and blink only read the stored
 * state, so they show current values only after sample has run this tick.
 */
package pro.lordara.lovsplayer.client.blockbench;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.body.HairTiltMotion;
import pro.lordara.lovsplayer.body.HeadFrame;
import pro.lordara.lovsplayer.npc.HeadDynamicsData;

/**
 * One per-entity head motion cache, advanced at most once per tick.
 * All consumers read the same interpolated values.
 */
public class SharedHeadMotion {
    /**
     * Weak keys let an entry be collected once its entity is no longer strongly referenced
     * elsewhere.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    public static final class State {
        public final HeadFrame hairFrame = new HeadFrame();
        public final HairTiltMotion tilt = new HairTiltMotion();
        public float hairPitch;
        public float hairRoll;
        /**
         * Integer.MIN_VALUE marks a state that has never been sampled, which forces the reset
         * branch on the first call.
         */
        int tick = Integer.MIN_VALUE;
        int nextBlink;
        int blinkStart = -1000;
        /**
         * Once localTarget is set, nothing shown here clears it.
         */
        float targetX, targetY; boolean localTarget;
        float x, y, oldX, oldY;
        float hair, oldHair;
        float velocity, lastYaw;
    }

    /** Sets a model-local gaze target; once set it replaces the live camera lookup in {@link #sample}. */
    public static void setLocalTarget(LivingEntity entity, HeadDynamicsData data, Vector3f eye) {
        State state = STATES.computeIfAbsent(entity, ignored -> new State());
        float yaw = eye.x;
        // The eye centre is built in sixteenths and divided by 16; for example eyeY 4 and
        // eyeHeight 2 give (-8 + 4 + 1) / 16 = -0.1875.
        float pitch = eye.y - (-8f + data.eyeY + data.eyeHeight * .5f) / 16f;
        float depth = -eye.z - .25f;
        // A target at or behind the 0.25 offset plane gives zero gaze. For example, yaw 0.3 at
        // depth 0.6 gives a ratio of 0.5, so targetX is half of gazeRange; the ratio is capped at
        // ±1.
        state.targetX = depth <= 0 ? 0 : Mth.clamp(yaw / depth, -1, 1) * data.gazeRange;
        state.targetY = depth <= 0 ? 0 : Mth.clamp(pitch / depth, -1, 1) * data.gazeRange;
        state.localTarget = true;
    }

    /** Advance eye/hair/blink at most once per tick and return the shared state. */
    public static State sample(LivingEntity entity, HeadDynamicsData data, boolean staffPreview,
            boolean bodyHeadGaze) {
        State s = STATES.computeIfAbsent(entity, ignored -> new State());
        if (s.tick == entity.tickCount) return s; // already advanced this tick (any layer)
        // The reset stops a stale lastYaw from kicking the hair and a stale nextBlink from firing
        // at once. Gaze x and y are not reset, so they keep easing from their old values.
        if (s.tick == Integer.MIN_VALUE || entity.tickCount - s.tick > 5 || entity.tickCount < s.tick) {
            s.lastYaw = entity.getYHeadRot(); s.nextBlink = entity.tickCount + data.blinkInterval;
            s.velocity = 0; s.hair = 0;
        }
        // Previous values are saved before the update so the partial-tick lerps run from last tick
        // to this tick.
        s.tick = entity.tickCount; s.oldX = s.x; s.oldY = s.y; s.oldHair = s.hair;
        double desiredX = 0, desiredY = 0;
        // When gaze is off, desired stays 0 and the eyes ease back to centre.
        if (!staffPreview && (data.gazeEnabled || bodyHeadGaze)) {
            Minecraft mc = Minecraft.getInstance();
            // Look at the local player's eyes, or at the camera when there is no player.
            Vec3 local = mc.player != null ? mc.player.getEyePosition() : mc.gameRenderer.getMainCamera().getPosition();
            Vec3 delta = local.subtract(entity.getEyePosition());
            // Coincident eye positions are skipped so atan2 never sees a zero-length direction.
            if (delta.lengthSqr() > 1e-6) {
                double yaw = Math.toDegrees(Math.atan2(-delta.x, delta.z));
                // The yaw offset is wrapped relative to head yaw and reaches full gaze at 45
                // degrees; for example 22.5 degrees gives 0.5 × gazeRange.
                desiredX = Mth.clamp(Mth.wrapDegrees((float) yaw - entity.getYHeadRot()) / 45f, -1, 1) * data.gazeRange;
                desiredY = Mth.clamp((float) -Math.toDegrees(Math.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z)))
                        - entity.getXRot(), -35, 35) / 35f * data.gazeRange;
            }
        }
        if (s.localTarget) {
            // A local target takes the live lookup's place but is gated by the same conditions.
            desiredX = !staffPreview && (data.gazeEnabled || bodyHeadGaze) ? s.targetX : 0;
            desiredY = !staffPreview && (data.gazeEnabled || bodyHeadGaze) ? s.targetY : 0;
        }
        // This is exponential smoothing: a gazeSmoothness of 4 gives an alpha of 0.25, so each
        // tick closes a quarter of the remaining gap.
        float alpha = 1f / data.gazeSmoothness;
        s.x = (float) (s.x + (desiredX - s.x) * alpha); s.y = (float) (s.y + (desiredY - s.y) * alpha);
        float turn = Mth.wrapDegrees(entity.getYHeadRot() - s.lastYaw); s.lastYaw = entity.getYHeadRot();
        // The spring pulls hair back by 0.18 of its offset and pushes it against the turn. With
        // hair 0, turn 10, hairMotion 1 and damping 0.8, velocity becomes -0.35 × 0.8 = -0.28.
        s.velocity = (s.velocity - s.hair * .18f - turn * data.hairMotion * .035f) * data.hairDamping;
        s.hair = Mth.clamp(s.hair + s.velocity, -data.hairMotion, data.hairMotion);
        if (entity.tickCount >= s.nextBlink) {
            s.blinkStart = entity.tickCount;
            int hash = (entity.getUUID().hashCode() ^ entity.tickCount) * 0x45D9F3B;
            // The low 16 bits map to roughly [-1, 1] before scaling; 0 gives -1 and 65535 gives
            // about 1.
            float jitter = ((hash & 0xFFFF) / 32767.5f - 1f) * data.blinkVariation;
            // The interval is at least blinkDuration + 2, so a new blink never starts before the
            // current one ends. For example, an interval of 60 with jitter -0.2 gives 48.
            s.nextBlink = entity.tickCount + Math.max(data.blinkDuration + 2,
                    Math.round(data.blinkInterval * (1f + jitter)));
        }
        return s;
    }

    public static float gazeX(State s, float partial) { return Mth.lerp(partial, s.oldX, s.x); }
    public static float gazeY(State s, float partial) { return Mth.lerp(partial, s.oldY, s.y); }
    public static float hair(State s, float partial) { return Mth.lerp(partial, s.oldHair, s.hair); }
    public static float blink(State s, HeadDynamicsData d, float partial) {
        float t = (s.tick - s.blinkStart + partial) / d.blinkDuration;
        if (t < 0 || t >= 1) return 0;
        // The lid closes over the first quarter and opens over the remaining three quarters, then
        // smoothstep shapes the curve; at t = 0.125 the value is 0.5.
        float value = t < .25f ? t / .25f : 1 - (t - .25f) / .75f;
        return value * value * (3 - 2 * value);
    }
}
