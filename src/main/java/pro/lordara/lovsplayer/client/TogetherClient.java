/*
 * Smooths and poses players taking part in a together session on the client. Session updates
 * arriving through receive are kept per session id in a shared map of frames. Each frame eases
 * position, yaw and pair distance from the currently displayed value to the new one over two units
 * of game time. yaw and position read those frames, or follow the carrying player directly during
 * a carry, and pose combines both into bone transforms: head turning, then either the carry pose
 * or walking legs with hand-holding arms. Frames are removed only through clear.
 */
package pro.lordara.lovsplayer.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.Actions;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.body.CarryLift;

/** Client-side interpolation and posing for together sessions. */
public final class TogetherClient {
    /**
     * Interpolation state for one session, timed on game time plus partial tick.
     */
    static final class Frame {
        Vec3 from, to;
        float oldYaw, yaw;
        double oldDistance, distance, at;
        /**
         * A new frame starts with equal old and new yaw and distance, so only the position can
         * ease in.
         */
        Frame(SessionState s, double now) {
            var r = s.recipient();
            to = new Vec3(r.x, r.y, r.z);
            from = s.elapsed < 12 ? r.from() : to; // early in the session, start from the recipient's original position
            oldYaw = yaw = s.pairYaw;
            oldDistance = distance = s.pairDistance; at = now;
        }
        /**
         * Reaches 1 two units after at: with at 100, a query at 101 gives weight 0.5 and any later
         * query gives 1.
         */
        float weight(double now) { return (float) Math.max(0, Math.min(1, (now - at) / 2.0)); }
        Vec3 position(double now) { return from.lerp(to, weight(now)); }
        float yaw(double now) { return Mth.rotLerp(weight(now), oldYaw, yaw); }
        double distance(double now) { return Mth.lerp(weight(now), oldDistance, distance); }
    }

    /**
     * Keyed by session id; entries are removed only by clear.
     */
    private static final Map<UUID, Frame> FRAMES = new HashMap<>();

    public static void receive(SessionState s) {
        if (!Actions.together(s.action)) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Uses the same game-time-plus-partial-tick clock as the render-time queries, so the
        // weights are comparable.
        double now = (double) mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(true);
        var r = s.recipient();
        var f = FRAMES.get(s.id);
        if (f == null) {
            f = new Frame(s, now);
            FRAMES.put(s.id, f);
        } else {
            // The new leg starts from wherever the previous one currently is, so a late update
            // changes direction without a visible jump.
            f.from = f.position(now); f.oldYaw = f.yaw(now); f.oldDistance = f.distance(now);
        }
        // Retargets the frame and restarts its two-unit ease from now.
        f.to = new Vec3(r.x, r.y, r.z); f.yaw = s.pairYaw; f.distance = s.pairDistance; f.at = now;
    }

    private static double now(AbstractClientPlayer p, float partialTick) {
        return (double) p.level().getGameTime() + partialTick;
    }
    static float yaw(SessionState s, AbstractClientPlayer p, float t) {
        // action 6: carry
        if (s.action == 6) {
            // When the local player is the one carrying, their live view yaw is used instead of
            // the delayed session yaw, so the pair turns with the camera at once.
            var leader = p.level().getPlayerByUUID(s.initiator().id);
            if (leader == Minecraft.getInstance().player) {
                float view = leader.getViewYRot(t);
                return s.recipient().id.equals(p.getUUID())
                        ? CarryLift.heading(s.recipient().fromYaw, view, s.time(p.level().getGameTime(), t)) : view;
            }
        }
        var f = FRAMES.get(s.id);
        // Without a received frame, the session's own pairYaw is used unsmoothed.
        float yaw = f == null ? s.pairYaw : f.yaw(now(p, t));
        // The carried player's heading goes through CarryLift.heading with their starting yaw and
        // the session time.
        if (s.action == 6 && s.recipient().id.equals(p.getUUID()))
            return CarryLift.heading(s.recipient().fromYaw, yaw, s.time(p.level().getGameTime(), t));
        return yaw;
    }
    static net.minecraft.world.phys.Vec3 position(SessionState s, AbstractClientPlayer p, float t) {
        // The initiator is never moved; only the other participant is placed relative to them.
        if (s.initiator().id.equals(p.getUUID())) return AvatarRenderer.renderPosition(p, t);
        var f = FRAMES.get(s.id);
        // In action 5 the recipient follows the eased frame position.
        if (s.action == 5) return f == null ? AvatarRenderer.renderPosition(p, t) : f.position(now(p, t));
        var leader = p.level().getPlayerByUUID(s.initiator().id);
        // For other actions the recipient is placed by CarryLift from its starting position and
        // yaw, the leader's rendered position and the leader's yaw; if the leader is not loaded,
        // the player stays where it renders.
        if (leader instanceof AbstractClientPlayer l)
            return CarryLift.position(s.recipient().from(), s.recipient().fromYaw, AvatarRenderer.renderPosition(l, t), yaw(s, l, t), s.time(p.level().getGameTime(), t));
        return AvatarRenderer.renderPosition(p, t);
    }

    /**
     * Head facing plus either the carry pose or the walking legs and hand-holding arms
     * for a together session.
     */
    static java.util.Map<String, pro.lordara.lovsplayer.npc.BoneTransform> pose(SessionState s, AbstractClientPlayer p,
            java.util.Map<String, pro.lordara.lovsplayer.npc.BoneTransform> base, float t) {
        var out = new java.util.HashMap<>(base);
        var head = out.getOrDefault("head", new pro.lordara.lovsplayer.npc.BoneTransform()).copy();
        // Head yaw is the player's view yaw relative to the session yaw.
        head.ry = pro.lordara.lovsplayer.TouchFacing.relative(p.getViewYRot(t), yaw(s, p, t));
        out.put("head", head);
        // Blends the pose in over the first 12 units of session time.
        float w = pro.lordara.lovsplayer.anim.Clip.smooth(s.time(p.level().getGameTime(), t) / 12.0);
        boolean initiator = s.initiator().id.equals(p.getUUID());
        var f = FRAMES.get(s.id);
        double distance = f == null ? s.pairDistance : f.distance(now(p, t));
        if (s.action == 6) {
            w = pro.lordara.lovsplayer.body.CarryLift.pose(s.time(p.level().getGameTime(), t));
            if (!initiator) {
                // The carried player's walk phase follows the travelled distance.
                double phase = 2.0 * Math.PI * distance / 1.45;
                return carriedPose(out, w, (float) phase, s.pairSpeed);
            }
            return carryArms(out, p.getSkin().model() == PlayerSkin.Model.SLIM, w);
        }
        if (!initiator) {
            out = new java.util.HashMap<>(out);
            // The recipient's legs swing in opposite directions, replacing whatever leg transforms
            // base had.
            float swing = pro.lordara.lovsplayer.body.HandWalkGait.swing(distance, s.pairSpeed);
            var left = new pro.lordara.lovsplayer.npc.BoneTransform(); left.rx = swing;
            var right = new pro.lordara.lovsplayer.npc.BoneTransform(); right.rx = -swing;
            out.put("left_leg", left); out.put("right_leg", right);
        }
        // Arms are posed only when the other participant is loaded as a client player; otherwise
        // only the head and legs change.
        var other = p.level().getPlayerByUUID(initiator ? s.recipient().id : s.initiator().id);
        if (other instanceof AbstractClientPlayer op) {
            var mine = position(s, p, t); var theirs = position(s, op, t);
            boolean slim = p.getSkin().model() == PlayerSkin.Model.SLIM;
            boolean theirSlim = op.getSkin().model() == PlayerSkin.Model.SLIM;
            float mineYaw = yaw(s, p, t), theirYaw = yaw(s, op, t);
            // The target is always computed with the initiator's data first, so both players'
            // clients aim at the same grip.
            var target = initiator
                    ? HandHoldPose.target(mine, mineYaw, slim, theirs, theirYaw, theirSlim)
                    : HandHoldPose.target(theirs, theirYaw, theirSlim, mine, mineYaw, slim);
            return HandHoldPose.apply(out, mine, mineYaw, slim, !initiator, target, w);
        }
        return out;
    }

    static java.util.Map<String, pro.lordara.lovsplayer.npc.BoneTransform> carriedPose(
            java.util.Map<String, pro.lordara.lovsplayer.npc.BoneTransform> base, float weight, float phase, float speed) {
        var out = pro.lordara.lovsplayer.body.CarryPose.walking(base, weight, phase, speed);
        var head = out.get("head").copy();
        // base already holds the session head yaw set by pose, so at weight 0 the head keeps it
        // and at weight 1 it turns to 35.
        float upright = base.getOrDefault("head", new pro.lordara.lovsplayer.npc.BoneTransform()).ry;
        head.ry = net.minecraft.util.Mth.lerp(weight, upright, 35.0f);
        out.put("head", head);
        return out;
    }

    /** Solves both arms toward fixed carry grips and blends the result in by weight. */
    static java.util.Map<String, pro.lordara.lovsplayer.npc.BoneTransform> carryArms(
            java.util.Map<String, pro.lordara.lovsplayer.npc.BoneTransform> base, boolean slim, float weight) {
        var out = new java.util.HashMap<>(base);
        // The solver starts from the carry arm layout, while the blend below mixes into the
        // untouched base arms.
        var source = new java.util.HashMap<>(base);
        source.putAll(pro.lordara.lovsplayer.body.CarryPose.playerArms());
        for (boolean left : new boolean[] {false, true}) {
            var arm = new SceneTouchArm(left);
            arm.begin(source, 0.0f, 0.0f, 0.0f, 0.0f, slim);
            // The grip keeps the palm's own x and uses a fixed height and depth for each side.
            var grip = new org.joml.Vector3f(arm.palm.x, left ? 1.04f : 0.9f, left ? 0.43f : 0.34f);
            arm.solve(grip, 180.0f, 1.0f);
            String upper = left ? "left_arm" : "right_arm";
            String lower = left ? "left_forearm" : "right_forearm";
            // At weight 0 the arms stay as in base; at weight 1 they take the solved carry grip.
            var blended = arm.blend(base.getOrDefault(upper, new pro.lordara.lovsplayer.npc.BoneTransform()),
                    base.getOrDefault(lower, new pro.lordara.lovsplayer.npc.BoneTransform()), weight);
            out.put(upper, blended.get(upper).copy());
            out.put(lower, blended.get(lower).copy());
        }
        return out;
    }

    /**
     * Drops one session's frame, so the next update for that id starts a fresh frame.
     */
    public static void clear(UUID id) { FRAMES.remove(id); }
    public static void clear() { FRAMES.clear(); }
    private TogetherClient() {}
}
