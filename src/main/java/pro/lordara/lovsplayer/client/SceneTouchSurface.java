/*
 * Holds the skin triangles of a body in its rig frame, plus the matrices that map them to and from
 * world space, for touch picking and arm collision. sample rebuilds the rig when the arm width
 * changes and recomputes world and inverse on every call. It re-renders the mesh and the two
 * breast volumes only once per fractional tick. anchor, frame and bind walk bone transforms
 * through one shared PoseStack, pushing and popping around each use. clear casts a segment through
 * the mesh and uses the patches set beforehand by contactPatch or contactPatches to let the arm
 * pass through the touched spot.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

import pro.lordara.lovsplayer.adornments.AdornmentProject;
import pro.lordara.lovsplayer.anim.ScenePetPoint;
import pro.lordara.lovsplayer.body.SurfaceDent;
import pro.lordara.lovsplayer.npc.BoneTransform;

/** Sampled skin mesh of a scene body with its world frame, used for touch picking and arm collision. */
public final class SceneTouchSurface {
    /**
     * Skin triangles in the rig frame; world maps them to world space and inverse maps back.
     */
    public final SurfaceSnapshot mesh = new SurfaceSnapshot();
    /**
     * Per-side breast meshes, 0 right and 1 left, and the bone frames they were captured in; they
     * hold current data only while hasVolumes is true.
     */
    final SurfaceSnapshot[] volumes = {new SurfaceSnapshot(), new SurfaceSnapshot()};
    final org.joml.Matrix4f[] volumeFrames = {new org.joml.Matrix4f(), new org.joml.Matrix4f()};
    boolean hasVolumes;
    public final org.joml.Matrix4f world = new org.joml.Matrix4f();
    public final org.joml.Matrix4f inverse = new org.joml.Matrix4f();
    public Vec3 origin = Vec3.ZERO;
    private AvatarRig model;
    /**
     * Arm width the rig was built for; -1 forces a build on the first sample.
     */
    private float width = -1;
    /**
     * Fractional tick of the last mesh capture; NaN after a rebuild so the next sample renders.
     */
    private double tick = Double.NaN;
    private Object data;
    private final PoseStack stack = new PoseStack();
    private final org.joml.Matrix4f bone = new org.joml.Matrix4f();
    private final Vector3f point = new Vector3f(), dir = new Vector3f();
    private final SurfaceSnapshot.Hit hit = new SurfaceSnapshot.Hit();
    /** Contact patch that does not block the arm near the segment end. */
    private SurfaceDent contact;
    /** A second contact patch, used for two-handed contact. */
    private SurfaceDent otherContact;
    /**
     * Far end of the segment under test in the mesh frame; patches only excuse hits within 0.24 of
     * it.
     */
    private final Vector3f collisionEnd = new Vector3f();
    /**
     * Held as a field so clear passes the same filter instance every time.
     */
    private final SurfaceSnapshot.HitFilter collisionFilter = this::blocksArm;

    /** Sets a single contact patch for arm collision. */
    void contactPatch(SurfaceDent value) { contact = value; otherContact = null; }

    /**
     * With two patches a hit passes if either patch excuses it, since blocksArm blocks only when
     * both block.
     */
    void contactPatches(SurfaceDent first, SurfaceDent second) {
        contact = first; otherContact = second;
    }

    /** A hit blocks the arm unless it lies inside a contact patch near the segment end. */
    private boolean blocksArm(float x, float y, float z, float nx, float ny, float nz) {
        return blocksPatch(contact, x, y, z, nx, ny, nz)
                && blocksPatch(otherContact, x, y, z, nx, ny, nz);
    }

    private boolean blocksPatch(SurfaceDent contact, float x, float y, float z,
                                float nx, float ny, float nz) {
        // A null patch excuses nothing, so with contactPatch(null) every hit blocks; with one
        // patch the null second term is always true and only the first decides.
        if (contact == null) return true;
        // 0.0576 is 0.24 squared: hits farther than 0.24 from the segment end always block.
        if (collisionEnd.distanceSquared(x, y, z) > 0.0576f) return true;
        // along is the hit's offset along the patch normal; the squared length minus along squared
        // is the radial distance squared.
        float sx = x - contact.center.x, sy = y - contact.center.y, sz = z - contact.center.z;
        float along = sx * contact.normal.x + sy * contact.normal.y + sz * contact.normal.z;
        // A 0.025 margin widens both the radius and the depth; e.g. radius 0.1 and depth 0.05
        // block a hit 0.08 along the normal or 0.13 to the side.
        float limit = contact.radius + 0.025f;
        // The facing threshold is dot 0.5 for one patch, about 60 degrees, and -0.05 for two,
        // which accepts hits facing nearly sideways.
        return Math.abs(along) > contact.depth + 0.025f
                || sx * sx + sy * sy + sz * sz - along * along > limit * limit
                // Hits facing away from the patch normal still block.
                || nx * contact.normal.x + ny * contact.normal.y + nz * contact.normal.z
                < (otherContact != null ? -0.05f : 0.5f);
    }

    /** Build the animated skin mesh for the supplied NPC and session frame. */
    public void sample(AbstractClientPlayer npc, float partial, SurfaceDent dent) {
        var body = ScenePetClient.body(npc);
        // The rig is rebuilt when the body's arm width changes, and tick is reset so the new rig
        // is rendered.
        if (model == null || width != body.armWidthValue()) {
            width = body.armWidthValue(); model = new AvatarRig(body.slim); tick = Double.NaN;
        }
        var session = InteractionClient.forPlayer(npc.getUUID());
        // Without a session, the origin and matrices keep their previous values.
        if (session == null) return;
        var actor = session.actor(npc.getUUID());
        double age = session.time(npc.level().getGameTime(), partial);
        origin = actor.target(session.action, age);
        float yaw = actor.heading(session.action, age);
        float scale = AvatarRig.sceneScale();
        // Points are shifted by -1.501 in Y, scaled by the scene scale with X and Y negated, then
        // turned by the facing.
        world.identity().rotateY((180f - yaw) * Mth.PI / 180f)
                .scale(-scale, -scale, scale).translate(0, -1.501f, 0);
        // inverse is kept in step with world on every call, even when the mesh is not captured
        // again.
        inverse.set(world).invert();
        double time = (double) npc.level().getGameTime() + partial;
        // The mesh is captured at most once per fractional tick, while the frame above is
        // refreshed every call.
        if (tick == time) return;
        tick = time;
        Map<String, BoneTransform> pose = actor.rigPose(session.action, age, session.duration());
        model.prepare(npc, pose, partial, true);
        // The alpha test accepts every UV, so no rendered triangle is filtered out.
        SurfaceSnapshot.Alpha alpha = (u, v) -> true;
        mesh.reset(alpha);
        model.renderToBuffer(stack, mesh, 0, 0, -1);
        model.protectStrokeJoints(dent);
        captureVolumes(alpha);
    }

    /** Capture the two breast volumes and their frames. */
    void captureVolumes(SurfaceSnapshot.Alpha alpha) {
        // Volumes are captured only when breast data is enabled and both halves are visible and
        // drawn; otherwise hasVolumes is false and old volume data goes unused.
        hasVolumes = model != null && model.currentBreastData != null
                && model.currentBreastData.enabled && model.rightBreast.visible
                && model.leftBreast.visible && !model.rightBreast.skipDraw
                && !model.leftBreast.skipDraw;
        if (!hasVolumes) return;
        for (int side = 0; side < 2; side++) {
            var part = side == 0 ? model.rightBreast : model.leftBreast;
            var coat = side == 0 ? model.rightBreastJacket : model.leftBreastJacket;
            frame(side == 0 ? "right_breast" : "left_breast", volumeFrames[side]);
            volumes[side].reset(alpha);
            // Each half is rendered through the shared stack relative to the body and chest bones,
            // with the jacket included when it is visible and drawn.
            model.renderBreastHalf(stack, volumes[side], 0, 0, -1,
                    model.bones.get("body"), model.bones.get("chest"),
                    part, side == 0, coat.visible && !coat.skipDraw);
            if (model.currentSkinLayers3d && coat.visible && !coat.skipDraw) {
                model.renderBreastSkinHalf3D(stack, volumes[side], 0, 0, -1, part,
                        side == 0, model.currentSkinScale);
            }
        }
    }

    /** Copy a bone's pose matrix into {@code out}. */
    public org.joml.Matrix4f frame(String id, org.joml.Matrix4f out) {
        // Push and pop keep the shared stack balanced for the next caller.
        stack.pushPose(); model.touchBone(id, stack); out.set(stack.last().pose());
        stack.popPose(); return out;
    }

    /** Resolve a point's anchor in the rig frame. */
    public Vector3f anchor(ScenePetPoint point, Vector3f out) {
        stack.pushPose(); model.touchBone(point.bone, stack);
        // Anchored points store a bone-local offset in pixels, divided by 16 into blocks.
        if (point.anchored) {
            out.set(point.anchorX, point.anchorY, point.anchorZ).div(16);
        } else {
            // Unanchored points map u and v onto a face: v spans -6 to 0 and u spans -4 to 4 at z
            // -2.25 for face 0 or 2.25 for face 1; faces 2 and above sit at x -4.25 or 4.25, with
            // u spanning -2 to 2. E.g. u 0.5, v 1 and face 0 give (0, 0, -2.25)/16.
            float v = -6 + point.v * 6;
            out.set((point.u - 0.5f) * 8, v, -2.25f);
            if (point.face == 1) out.z = 2.25f;
            else if (point.face > 1) out.set(point.face == 2 ? -4.25f : 4.25f,
                    v, (point.u - 0.5f) * 4);
            out.div(16);
        }
        stack.last().pose().transformPosition(out); stack.popPose(); return out;
    }

    /** Assign a rig-frame position to its nearest bone and local anchor. */
    public void bind(ScenePetPoint point, Vector3fc position) {
        String owner = "body"; float nearest = Float.POSITIVE_INFINITY;
        // Each bone's inverted frame takes the position into bone-local pixels, scored by squared
        // distance to a reference point on that bone's Y axis.
        for (String candidate : AdornmentProject.BONES) {
            stack.pushPose(); model.touchBone(candidate, stack); bone.set(stack.last().pose()).invert();
            bone.transformPosition(this.point.set(position)).mul(16);
            stack.popPose();
            // Reference Y is -4 for head, -3 for body and chest, 0 for breasts and 3 otherwise;
            // ties keep the earlier bone, and body stands if no score is finite.
            float y = candidate.equals("head") ? -4 : candidate.equals("body")
                    || candidate.equals("chest") ? -3 : candidate.endsWith("breast") ? 0 : 3;
            float score = this.point.distanceSquared(0, y, 0);
            if (score < nearest) { nearest = score; owner = candidate; }
        }
        // The winner's local position is recomputed and stored as the anchor in pixels, the form
        // anchor reads back into the same rig position.
        point.bone = owner; stack.pushPose(); model.touchBone(owner, stack);
        bone.set(stack.last().pose()).invert(); bone.transformPosition(this.point.set(position)).mul(16);
        stack.popPose(); point.anchorX = this.point.x; point.anchorY = this.point.y;
        point.anchorZ = this.point.z; point.anchored = true;
    }

    /** Test whether a segment is free of the mesh, ignoring the contact patches near its end. */
    public boolean clear(Vector3fc from, Vector3fc to, float inset) {
        // collisionEnd is set before the ray runs so the filter judges patches against the
        // segment's far end.
        inverse.transformPosition(point.set(from)); inverse.transformPosition(dir.set(to)); collisionEnd.set(dir);
        dir.sub(point); float length = dir.length();
        // The ray stops inset short of the end; a segment shorter than the inset counts as clear
        // without testing.
        return length < inset || !mesh.ray(point, dir, length - inset, hit, false, collisionFilter);
    }
}
