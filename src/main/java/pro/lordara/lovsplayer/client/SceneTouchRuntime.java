/*
 * Solves, once per fractional game tick, where the touching actor's right hand should land on
 * another player's skin, and returns the pose to draw. update looks up the touching actor and
 * hands two-handed points to the squeeze solver. For one-hand points it samples the touched mesh
 * through surface, builds a pointer ray from the body's view axes and the cursor offset, and lets
 * pointer pick a mesh point. It then drives arm through begin and seed, then either fit, solve and
 * smooth, or followPointer and smooth. The final arm and forearm transforms are copied into
 * lastArm and lastFore, so each frame seeds and smooths from the one before, while stroke, marker
 * and status carry the result out. move adjusts the state's cursor fields between frames, clamped
 * to the unit square.
 */
package pro.lordara.lovsplayer.client;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.body.SurfaceDent;
import pro.lordara.lovsplayer.npc.BoneTransform;

/**
 * Per-frame one-hand touch solver: samples the touched body's mesh, picks the
 * skin point under the pointer, reaches the right arm toward it and presses
 * the stroke dent. Two-handed points are handed to the squeeze runtime.
 */
public final class SceneTouchRuntime {
    /** The current collision dent the pose is pressed into. */
    public final SurfaceDent stroke = new SurfaceDent();
    /** Sampled mesh of the touched body. */
    public final SceneTouchSurface surface = new SceneTouchSurface();
    /** Arm reach solver. */
    private final SceneTouchArm arm = new SceneTouchArm();
    /** Two-hand squeeze solver. */
    private final SceneSqueezeRuntime squeeze = new SceneSqueezeRuntime();
    /** Picks the mesh point under the pointer ray. */
    private final SceneStrokePointer pointer = new SceneStrokePointer();
    /** Smoothed target shift and pressure. */
    public final SceneStrokeResponse response = new SceneStrokeResponse();
    /** Contact reaction state. */
    public final SceneContactReaction reaction = new SceneContactReaction();
    /** The current stroke bone. */
    public String bone = "body";
    /** Status text for the current reach. */
    public String status = InteractionClient.text("touch.approach").getString();
    /** The reached skin point, shown as the guide dot. */
    public final Vector3f marker = new Vector3f();
    /** Normal at the reached point. */
    public final Vector3f markerNormal = new Vector3f(0, 1, 0);
    /** Scratch: the point's anchor position. */
    private final Vector3f anchor = new Vector3f();
    /** Scratch: view axes. */
    private final Vector3f right = new Vector3f(), up = new Vector3f();
    /** Scratch: pointer ray ends in the mesh frame. */
    private final Vector3f camera = new Vector3f(), aim = new Vector3f();
    /** Scratch: pointer ray direction. */
    private final Vector3f ray = new Vector3f();
    /** Scratch: reach target, its normal and the arm goal. */
    private final Vector3f target = new Vector3f(), normal = new Vector3f(), goal = new Vector3f();
    /** Last accepted contact point and normal. */
    private final Vector3f lastPoint = new Vector3f(), lastNormal = new Vector3f();
    private final Vector3f filtered = new Vector3f();
    /** Game time of the last update. */
    private double sampled = Double.NaN;
    /** Whether a reach has been accepted. */
    private boolean validLast;
    /**
     * Set once the arm and forearm are first copied from a base pose and never cleared here, so
     * later frames keep seeding from the previous result.
     */
    private boolean hasPose;
    /**
     * Weight of the previous frame; a drop below it makes update ease the arm back by the fraction
     * lost.
     */
    private float lastWeight;
    /**
     * Arm and forearm transforms of the last returned pose, held as copies so later edits to a
     * pose map cannot change them; they seed and smooth the next solve.
     */
    private BoneTransform lastArm = new BoneTransform();
    private BoneTransform lastFore = new BoneTransform();
    /** The last returned pose. */
    private Map<String, BoneTransform> pose = Map.of();
    /** Mesh origin including the response shift. */
    public Vec3 origin = Vec3.ZERO;

    /** Forces the next update to resample. */
    public void invalidate() {
        // NaN makes the next update treat its frame as new and use a zero time step.
        sampled = Double.NaN;
    }

    /**
     * Solves one frame: samples the mesh, picks the pointed skin point, reaches
     * the arm toward it and updates the stroke pressure. Returns the pose to draw.
     */
    public Map<String, BoneTransform> update(ScenePetClient.State s, float partial) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return Map.of();
        // Ticks plus the partial tick, so render frames within one tick still count as later
        // times.
        double now = (double) mc.level.getGameTime() + partial;
        // A call at the same or an earlier time returns the cached pose without solving again.
        if (now <= sampled) return pose;
        // dt is zero on the first frame after invalidate and capped at two ticks; e.g. a jump from
        // 10.0 to 15.5 gives dt 2, keeping smoothing steps bounded after a stall.
        float dt = Double.isNaN(sampled) ? 0f : (float) Math.min(2d, now - sampled);
        sampled = now;

        ScenePetClient.TouchActor actor = ScenePetClient.touchActor(s.owner, partial);
        // With no touching actor, the dent depth, shift and reaction are reset so nothing stays
        // pressed, and an empty pose is cached.
        if (actor == null) {
            stroke.depth = 0;
            response.shift.zero();
            reaction.clear();
            return pose = Map.of();
        }
        Map<String, BoneTransform> basePose = actor.pose();
        pose = basePose;
        // If the npc entity is not a loaded client player, the actor's own pose is returned
        // unchanged, but pressure state is still cleared.
        if (!(mc.level.getEntity(s.npc) instanceof AbstractClientPlayer player)) {
            stroke.depth = 0;
            response.shift.zero();
            reaction.clear();
            return pose;
        }
        // The squeeze solver receives this runtime and can use its fields; none of the one-hand
        // state below runs on this path.
        if (s.point.twoHanded()) {
            return pose = squeeze.update(this, s, partial, dt, actor, player);
        }
        // On the one-hand path, the squeeze part of the dent is switched off so its separation
        // weight does not linger.
        reaction.clear();
        stroke.squeeze.separateWeight = 0;
        stroke.squeeze.active = false;
        // First one-hand frame: the previous arm is seeded from the base pose, or from a default
        // transform when the pose lacks that bone.
        if (!hasPose) {
            lastArm = basePose.getOrDefault("right_arm", new BoneTransform()).copy();
            lastFore = basePose.getOrDefault("right_forearm", new BoneTransform()).copy();
            hasPose = true;
        }
        // The body's whole orientation gives world-space right and up axes; both the response
        // shift and the aim offset move along them.
        var rot = SceneViewRotation.orientation(basePose, actor.yaw());
        rot.transform(right.set(1, 0, 0));
        rot.transform(up.set(0, 1, 0));
        response.follow(dt, right, up, s.x, s.y,
                s.weight * s.pressureFade);
        bone = s.point.bone;
        surface.sample(player, partial, stroke);
        // origin adds the response shift to the surface origin, so the touch frame follows the
        // smoothed shift.
        origin = surface.origin.add(response.shift.x, response.shift.y, response.shift.z);
        // The point's anchor is resolved in the rig frame, then taken to world space by the
        // surface's world matrix.
        surface.anchor(s.point, anchor);
        surface.world.transformPosition(anchor);
        // delta is the touching actor's position relative to the shifted origin; eye gives an
        // actor-relative position, so adding delta puts the camera in the same frame as anchor.
        Vec3 delta = actor.position().subtract(origin);
        SceneViewRotation.eye(basePose, actor.yaw(), camera).add((float) delta.x, (float) delta.y, (float) delta.z);
        // Aim radius is area/32 times the scene scale, with the scale floored at 0.05; e.g. area 8
        // at scale 1 gives 0.25, so a cursor x of 1 aims a quarter block along right from the
        // anchor.
        float aimRadius = s.point.area / 32f * Math.max(0.05f, AvatarRig.sceneScale());
        aim.set(anchor).fma(s.x * aimRadius, right).fma(-s.y * aimRadius, up);
        // Both ray ends go through inverse into the mesh frame, the frame the sampled mesh is
        // picked in.
        surface.inverse.transformPosition(camera);
        surface.inverse.transformPosition(aim);
        ray.set(aim).sub(camera);
        boolean hit = pointer.pick(surface.mesh, camera, aim);
        // Requested depth is point depth/16, scaled from 70% at zero pressure amount to 100% at
        // full, then by weight and fade; e.g. depth 2, amount 0.5, weight 1 and fade 1 give 0.125
        // × 0.85 ≈ 0.106.
        float requestedDepth = s.point.depth / 16f * (0.7f + 0.3f * s.pressureAmount)
                * s.weight * s.pressureFade;
        boolean commit = false;
        arm.begin(basePose, (float) delta.x, (float) delta.y, (float) delta.z, actor.yaw(), actor.slim(), s.weight);
        if (hit) {
            arm.begin(basePose, (float) delta.x, (float) delta.y, (float) delta.z, actor.yaw(), actor.slim(), s.weight);
            arm.seed(lastArm, lastFore);
            // The dent is placed in the mesh frame at the picked point, with the depth response
            // held from earlier frames.
            stroke.center.set(pointer.point);
            stroke.normal.set(pointer.normal);
            stroke.radius = s.point.radius / 16f;
            stroke.depth = response.depth;
            // Registering the dent as the contact patch lets arm collision pass through mesh hits
            // inside it near the hand.
            surface.contactPatch(stroke);
            // target is the dented skin position; it and the dent normal are then moved to world
            // space.
            stroke.displace(stroke.center.x, stroke.center.y, stroke.center.z, target);
            surface.world.transformPosition(target);
            surface.world.transformDirection(normal.set(stroke.normal)).normalize();
            // When fit rejects the goal, commit stays false and the follow path below runs with
            // the goal fit left.
            if (arm.fit(surface, target, normal, s.point.reachLimit, goal)) {
                arm.solve(goal, s.point.reachLimit, s.weight);
                pose = arm.smooth(lastArm, lastFore, dt);
                // The palm's distance from the goal feeds the pressure response; under 0.025 the
                // status reads as stroking.
                float reached = arm.palm.distance(goal);
                stroke.depth = response.pressure(dt, requestedDepth, reached, arm.clear(surface));
                status = reached < 0.025f ? InteractionClient.text("touch.stroke").getString()
                        : InteractionClient.text("touch.approach").getString();
                validLast = true;
                // Saved so frames that lose the reach keep the dent centred on the last accepted
                // spot.
                lastPoint.set(stroke.center);
                lastNormal.set(stroke.normal);
                marker.set(target);
                markerNormal.set(normal);
                commit = true;
            }
        }
        // Fallback: the arm follows the pointer without pressing, and pressure is driven toward
        // zero with a reach distance of 1 and no clearance.
        if (!commit) {
            arm.begin(basePose, (float) delta.x, (float) delta.y, (float) delta.z, actor.yaw(), actor.slim(), s.weight);
            arm.seed(lastArm, lastFore);
            // On a miss the picked point and normal still give a target, and the goal sits off the
            // skin by the arm's clearance; with no contact patch, every mesh hit blocks the arm.
            if (!hit) {
                surface.contactPatch(null);
                surface.world.transformPosition(target.set(pointer.point));
                surface.world.transformDirection(normal.set(pointer.normal)).normalize();
                goal.set(target).fma(arm.clearance(normal), normal);
            }
            boolean moved = arm.followPointer(surface, goal, s.point.reachLimit, lastArm, lastFore);
            pose = arm.smooth(lastArm, lastFore, dt);
            stroke.depth = response.pressure(dt, 0, 1, false);
            if (validLast) {
                stroke.center.set(lastPoint);
                stroke.normal.set(lastNormal);
            }
            // Status: reach when the pick hit, aim when it missed, and limit when followPointer
            // reported no movement.
            status = moved
                    ? (hit ? InteractionClient.text("touch.reach").getString()
                          : InteractionClient.text("touch.aim").getString())
                    : InteractionClient.text("touch.limit").getString();
            marker.set(target);
            markerNormal.set(normal);
        }
        // A falling weight releases the arm by the fraction lost since last frame; e.g. weight 0.6
        // after 0.8 releases 0.25.
        if (s.weight < lastWeight && lastWeight > 0f) {
            pose = arm.release(lastArm, lastFore, 1f - s.weight / lastWeight);
        }
        // At zero weight both depths reset and the actor's base pose is returned.
        if (s.weight <= 0f) {
            stroke.depth = 0;
            response.depth = 0;
            pose = basePose;
        }
        lastWeight = s.weight;
        // Copies of the final arm bones seed the next frame; a bone missing from the pose keeps
        // the previous copy.
        lastArm = pose.getOrDefault("right_arm", lastArm).copy();
        lastFore = pose.getOrDefault("right_forearm", lastFore).copy();
        return pose;
    }

    /** Moves the cursor by a pointer delta, clamped to [-1, 1]. */
    public void move(ScenePetClient.State s, double dx, double dy) {
        // Outside preview the delta is added straight to the cursor.
        if (!s.preview) {
            s.cursorX = Mth.clamp(s.cursorX + (float) dx, -1, 1);
            s.cursorY = Mth.clamp(s.cursorY + (float) dy, -1, 1);
            return;
        }
        // Preview: map the screen delta through the camera onto the body's view axes.
        var rot = net.minecraft.client.Minecraft.getInstance().gameRenderer
                .getMainCamera().rotation();
        org.joml.Vector3f sx = rot.transform(new org.joml.Vector3f(1, 0, 0));
        org.joml.Vector3f sy = rot.transform(new org.joml.Vector3f(0, 1, 0));
        // Each screen axis is projected onto the body's right and up axes from the last update, so
        // a drag moves the cursor along the body's own axes as seen on screen.
        float ndx = (float) (dx * sx.dot(right) - dy * sy.dot(right));
        float ndy = (float) (dy * sy.dot(up) - dx * sx.dot(up));
        s.cursorX = Mth.clamp(s.cursorX + ndx, -1, 1);
        s.cursorY = Mth.clamp(s.cursorY + ndy, -1, 1);
    }
}
