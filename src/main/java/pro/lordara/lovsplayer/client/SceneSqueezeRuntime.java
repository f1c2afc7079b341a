/*
 * Each frame, this class drives the right and left arms of a touching actor so that both stay in
 * contact with the sampled body surface and returns the actor's pose with the four arm bones
 * replaced. update samples the host surface, builds the anchor and frame, calls solve, then
 * updates the host reaction. solve picks two side targets, places contact patches, pairs each arm
 * with a hit, runs the pair solver and inertial smoothing, and feeds the measured gap back into
 * the stroke depth. Arm transforms from the previous frame are kept between calls, and a weight of
 * zero or less resets all of this state.
 */
package pro.lordara.lovsplayer.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import pro.lordara.lovsplayer.body.SurfaceDent;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;

/** Keeps both arms continuously close to the actual reconstructed body. */
public final class SceneSqueezeRuntime
{
    /**
     * Index 0 is the right arm and index 1 the left, matching armKey and foreKey; only the second
     * arm is built with the true flag.
     */
    private final SceneTouchArm[] arms =
        {new SceneTouchArm(), new SceneTouchArm(true)};
    private final SceneArmPair armPair = new SceneArmPair();
    /**
     * Last output transforms per arm; they seed the next frame, smooth it and act as the base for
     * release, and they are replaced by copies at the end of each solve.
     */
    private final BoneTransform[] previousArm =
        {new BoneTransform(), new BoneTransform()};
    private final BoneTransform[] previousFore =
        {new BoneTransform(), new BoneTransform()};
    /**
     * One dent patch per arm, given to the surface only for arms whose target is valid.
     */
    private final SurfaceDent[] patches = {new SurfaceDent(), new SurfaceDent()};
    private final SceneSqueezeTargets targets = new SceneSqueezeTargets();
    private final SceneStrokeResponse response = new SceneStrokeResponse();
    private final Matrix4f frame = new Matrix4f();
    private final Vector3f anchor = new Vector3f();
    private final Vector3f contact = new Vector3f();
    private final Vector3f normal = new Vector3f();
    private final Vector3f first = new Vector3f();
    private final Vector3f second = new Vector3f();
    /**
     * False until the first solve after a reset; while false, previous transforms come from the
     * authored pose and the arm-to-hit pairing is chosen again.
     */
    private boolean started;
    private boolean swapped;
    /**
     * Weight from the previous solve, compared against the current weight to detect fading out.
     */
    private float lastWeight;
    private final Vector3f[] contacts = {new Vector3f(), new Vector3f()};
    private final Vector3f[] normals = {new Vector3f(), new Vector3f()};

    public SceneSqueezeRuntime()
    {
        for (SceneTouchArm arm : arms) arm.paired();
    }

    private static String armKey(int arm)
    {
        return arm == 0 ? "right_arm" : "left_arm";
    }

    private static String foreKey(int arm)
    {
        return arm == 0 ? "right_forearm" : "left_forearm";
    }

    /**
     * The surface is sampled first because anchor, frame and origin all read that sample; the body
     * frame is used only when the target bone is "body", otherwise the chest frame.
     */
    public Map<String, BoneTransform> update(SceneTouchRuntime host,
        ScenePetClient.State targetState, float partial, float dt,
        ScenePetClient.TouchActor actor, AbstractClientPlayer touchedPlayer)
    {
        SceneTouchSurface surface = host.surface;
        SurfaceDent stroke = host.stroke;
        surface.sample(touchedPlayer, partial, stroke);
        host.origin = surface.origin;
        host.bone = targetState.point.bone;
        surface.anchor(targetState.point, this.anchor);
        surface.frame(targetState.point.bone.equals("body") ? "body" : "chest",
            this.frame);
        Map<String, BoneTransform> pose = this.solve(host, targetState, dt,
            actor, this.frame, this.anchor);
        BodyData body = ScenePetClient.body(touchedPlayer);
        // The reaction gets the breast data, but its enable flag is true only when that data
        // exists, is enabled and the body is not a child.
        host.reaction.update(host, targetState, dt, body.breast,
            body.breast != null && body.breast.enabled && !body.child);
        return pose;
    }

    Map<String, BoneTransform> solve(SceneTouchRuntime host,
        ScenePetClient.State state, float dt, ScenePetClient.TouchActor actor,
        Matrix4fc frame, Vector3fc anchor)
    {
        SceneTouchSurface surface = host.surface;
        SurfaceDent stroke = host.stroke;
        Map<String, BoneTransform> authored = actor.pose();
        Map<String, BoneTransform> out = new HashMap<>(authored);
        // state.x is passed as shrink and the negated state.y as lift.
        boolean squeeze = this.targets.pick(surface, frame, anchor, state.x,
            -state.y, state.point.area);
        if (squeeze)
        {
            stroke.squeeze.frame(frame, this.targets.middle,
                this.targets.halfWidth, state.point.radius / 16.0f);
            stroke.squeeze.brushRadius = state.point.radius / 16.0f;
            for (int i = 0; i < 2; i++)
            {
                stroke.squeeze.contact[i].set(this.targets.hits[i].point);
                stroke.squeeze.contactNormal[i].set(this.targets.hits[i].normal);
            }
        }
        // Pressure is clamped to 0..1.
        stroke.squeeze.press = Math.max(0.0f, Math.min(1.0f, state.pressureAmount));
        // Example: depth 8, weight 0.5 and fade 1 give 8 / 16 * 0.5 = 0.25.
        float requested = state.point.depth / 16.0f * state.weight
            * state.pressureFade;
        // Actor position relative to the origin stored on the host during update.
        Vec3 actorOffset = actor.position().subtract(host.origin);
        for (int i = 0; i < 2; i++)
        {
            if (!this.started)
            {
                // A missing bone falls back to a fresh BoneTransform; copy keeps the authored map
                // from being changed later.
                this.previousArm[i] = authored.getOrDefault(armKey(i),
                    new BoneTransform()).copy();
                this.previousFore[i] = authored.getOrDefault(foreKey(i),
                    new BoneTransform()).copy();
            }
            this.arms[i].begin(authored, (float) actorOffset.x,
                (float) actorOffset.y, (float) actorOffset.z, actor.yaw(),
                actor.slim(), state.weight);
            this.arms[i].seed(this.previousArm[i],
                this.previousFore[i]);
            this.patches[i].center.set(this.targets.hits[i].point);
            this.patches[i].normal.set(this.targets.hits[i].normal);
            this.patches[i].radius = state.point.radius / 16.0f;
            // The patch is never shallower than the depth last returned by pressure, so an
            // existing dent is kept while the requested depth ramps.
            this.patches[i].depth = Math.max(stroke.depth, requested);
        }
        // Recompute the complete silhouette with both arms as constraints.
        surface.contactPatches(this.targets.valid[0] ? this.patches[0] : null,
            this.targets.valid[1] ? this.patches[1] : null);
        // World-space hit points, used for the pairing test and for the marker.
        surface.world.transformPosition(this.targets.hits[0].point, this.first);
        surface.world.transformPosition(this.targets.hits[1].point, this.second);
        if (!this.started)
        {
            // Arms are crossed when the summed squared shoulder distances are smaller that way;
            // e.g. straight 0.5 + 0.5 = 1.0 against crossed 0.1 + 0.2 = 0.3 gives swapped = true,
            // so the right arm takes hit 1. The choice holds until the next reset.
            this.swapped = this.arms[0].shoulder.distanceSquared(this.second)
                + this.arms[1].shoulder.distanceSquared(this.first)
                < this.arms[0].shoulder.distanceSquared(this.first)
                    + this.arms[1].shoulder.distanceSquared(this.second);
        }
        this.started = true;
        float distance = 0.0f;
        // Settled starts true only when a squeeze target was found and is then cleared if either
        // arm fails clear.
        boolean settled = squeeze;
        for (int i = 0; i < 2; i++)
        {
            int hitIndex = this.swapped ? 1 - i : i;
            SurfaceSnapshot.Hit hit = this.targets.hits[hitIndex];
            // The hit point is moved by the current stroke displacement before going to world
            // space, so the arm aims at the dented surface.
            stroke.displace(hit.point.x, hit.point.y, hit.point.z, this.contact);
            surface.world.transformPosition(this.contact);
            surface.world.transformDirection(this.normal.set(hit.normal)).normalize();
            this.contacts[i].set(this.contact);
            this.normals[i].set(this.normal);
        }
        this.armPair.solve(surface, this.arms, this.contacts, this.normals,
            squeeze, state.point.reachLimit, state.weight, this.previousArm,
            this.previousFore);
        for (int i = 0; i < 2; i++)
        {
            // Runs after the pair solve so smoothing blends the solved pose against last frame's
            // transforms.
            this.arms[i].inertial(this.previousArm[i],
                this.previousFore[i], dt);
        }
        for (int i = 0; i < 2; i++)
        {
            SceneTouchArm arm = this.arms[i];
            Map<String, BoneTransform> pair = arm.current();
            // The larger of the two arm gaps is the one that drives pressure.
            distance = Math.max(distance, arm.contactGap(this.contacts[i],
                this.normals[i]));
            settled &= arm.clear(surface);
            if (state.weight < this.lastWeight && this.lastWeight > 0.0f)
            {
                // Example: last weight 0.8, now 0.6, gives a release amount of 1 - 0.75 = 0.25.
                pair = arm.release(this.previousArm[i], this.previousFore[i],
                    1.0f - state.weight / this.lastWeight);
            }
            // Copies are stored so the map returned by the arm and the next frame's previous
            // transforms are not shared.
            this.previousArm[i] = pair.get(armKey(i)).copy();
            this.previousFore[i] = pair.get(foreKey(i)).copy();
            out.put(armKey(i), this.previousArm[i]);
            out.put(foreKey(i), this.previousFore[i]);
        }
        stroke.depth = this.response.pressure(dt, requested, distance, settled);
        // On zero weight, depth, pairing, solver and motion are reset and the untouched authored
        // pose is returned; started becomes false so the next frame seeds again.
        if (state.weight <= 0.0f)
        {
            this.response.depth = 0.0f;
            stroke.depth = 0.0f;
            this.started = false;
            this.armPair.reset();
            for (SceneTouchArm arm : this.arms) arm.resetMotion();
            stroke.squeeze.active = false;
            out.clear();
            out.putAll(authored);
        }
        this.lastWeight = state.weight;
        host.marker.set(this.first).add(this.second).mul(0.5f);
        // This is the normal from the last loop pass, so it belongs to arm index 1.
        host.markerNormal.set(this.normal);
        // Both arms settled within 0.025 gives squeeze above 0.2 pressure and stroke otherwise; if
        // not, a valid target gives approach, else choose torso.
        host.status = settled && distance < 0.025f
            ? state.pressureAmount > 0.2f
                ? InteractionClient.text("touch.squeeze_both").getString()
                : InteractionClient.text("touch.stroke_both").getString()
            : squeeze ? InteractionClient.text("touch.approach_both").getString()
                : InteractionClient.text("touch.choose_torso").getString();
        return out;
    }
}
