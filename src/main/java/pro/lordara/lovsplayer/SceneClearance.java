/*
 * Rebuilds each actor's torso, chest and head boxes from the animated rig pose and checks them
 * along the scene route. core chains bone matrices root, body, chest, head from SessionState's
 * pose and heading. bounds then turns each bone's local box into a world AABB at the actor's
 * target position. route samples those boxes over time and asks caller-supplied predicates whether
 * each position and box is acceptable.
 */
package pro.lordara.lovsplayer;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;

/** Deterministic geometry validation for the whole animation route. */
public final class SceneClearance {
    private static final float NPC_SCALE = Appearance.sceneRig().scale;

    private SceneClearance() {
    }

    private static Matrix4f bone(Matrix4f parent, Map<String, BoneTransform> pose,
        NpcBone bone, float px, float py, float pz) {
        // A missing bone falls back to a default BoneTransform, which the NpcBone clamps before
        // use. The parent matrix is copied, so callers can reuse it for sibling bones.
        BoneTransform transform = bone.clamped(pose.getOrDefault(bone.id, new BoneTransform()));
        if (bone.hasOffsets()) {
            px += transform.shiftX;
            py -= transform.height;
            pz += transform.shiftZ;
        }
        return new Matrix4f(parent).translate(px, py, pz)
            .rotateZYX((float) Math.toRadians(transform.rz),
                (float) Math.toRadians(transform.ry),
                (float) Math.toRadians(transform.rx));
    }

    private static AABB bounds(Matrix4f matrix, Vec3 origin, float minX, float minY, float minZ,
        float maxX, float maxY, float maxZ) {
        // Starting from infinities lets the first corner set every bound. All eight corners are
        // transformed, so a rotated box stays fully enclosed.
        double outMinX = Double.POSITIVE_INFINITY, outMinY = outMinX, outMinZ = outMinX;
        double outMaxX = -outMinX, outMaxY = outMaxX, outMaxZ = outMaxX;
        for (float x : new float[] {minX, maxX})
            for (float y : new float[] {minY, maxY})
                for (float z : new float[] {minZ, maxZ}) {
                    Vector3f point = matrix.transformPosition(new Vector3f(x, y, z));
                    outMinX = Math.min(outMinX, point.x); outMinY = Math.min(outMinY, point.y);
                    outMinZ = Math.min(outMinZ, point.z); outMaxX = Math.max(outMaxX, point.x);
                    outMaxY = Math.max(outMaxY, point.y); outMaxZ = Math.max(outMaxZ, point.z);
                }
        return new AABB(outMinX, outMinY, outMinZ, outMaxX, outMaxY, outMaxZ).move(origin);
    }

    /** Returns the torso/head boxes that represent the body for clearance checks. */
    public static List<AABB> core(SessionState session, SessionState.Actor actor, double tick) {
        Map<String, BoneTransform> pose = session.rigPose(actor, tick, SessionState.ENTRY);
        // Slot 1 uses the scene rig's scale; every other slot uses 0.9375.
        float scale = actor.slot == 1 ? NPC_SCALE : 0.9375F;
        // The negative X and Y scale flips model space. The 0.0625 factor turns pixel offsets into
        // blocks. Pose, heading and target are all sampled at the same tick with 12.0 as the last
        // argument.
        Matrix4f root = new Matrix4f()
            .rotateY((float) Math.toRadians(180F - session.heading(actor, tick, SessionState.ENTRY)))
            .scale(-scale, -scale, scale)
            .translate(0F, -1.501F, 0F).scale(0.0625F);
        root = bone(root, pose, NpcBone.ROOT, 0F, 0F, 0F);
        Matrix4f body = bone(root, pose, NpcBone.BODY, 0F, 12F, 0F);
        Matrix4f chest = bone(body, pose, NpcBone.CHEST, 0F, -6F, 0F);
        Matrix4f head = bone(chest, pose, NpcBone.HEAD, 0F, -6F, 0F);
        Vec3 origin = session.target(actor, tick, SessionState.ENTRY);
        return List.of(
            bounds(body, origin, -3.5F, -5.5F, -1.5F, 3.5F, -0.5F, 1.5F),
            bounds(chest, origin, -3.5F, -5.5F, -1.5F, 3.5F, -0.5F, 1.5F),
            bounds(head, origin, -3.5F, -7.5F, -3.5F, 3.5F, -0.5F, 3.5F));
    }

    /** Tests each actor's route, sampling every tick before tick 12 and every fifth tick after. */
    public static boolean route(SessionState session, Predicate<AABB> free) {
        return route(session, target -> true, free);
    }

    public static boolean route(SessionState session, Predicate<Vec3> destination,
        Predicate<AABB> free) {
        for (SessionState.Actor actor : session.actors) {
            // Sampling starts at tick 0 when helping and otherwise at 12. Slot 0 instead begins at
            // 12 plus joinTick when that is non-negative.
            double start = session.helping ? 0D : SessionState.ENTRY;
            if (actor.slot == 0 && session.joinTick() >= 0)
                start = SessionState.ENTRY + session.joinTick();
            double finish = SessionState.ENTRY + session.duration();
            // Steps are 1 before tick 12 and 5 after, capped at finish so the last tick is always
            // tested. Example: start 12 and duration 13 sample ticks 12, 17, 22 and 25.
            for (double tick = start; true; tick = Math.min(finish,
                tick + (tick < SessionState.ENTRY ? 1 : 5))) {
                Vec3 target = session.target(actor, tick, SessionState.ENTRY);
                // Summing the coordinates makes any NaN or infinite component fail. A target more
                // than 4 blocks above or below fromY also fails the route.
                if (!Double.isFinite(target.x + target.y + target.z)
                    || Math.abs(target.y - actor.fromY) > 4D || !destination.test(target))
                    return false;
                for (AABB box : core(session, actor, tick))
                    if (!free.test(box)) return false;
                // Because the break comes after the checks, a start already past finish is tested
                // once. An empty actor list returns true.
                if (tick >= finish) break;
            }
        }
        return true;
    }
}
