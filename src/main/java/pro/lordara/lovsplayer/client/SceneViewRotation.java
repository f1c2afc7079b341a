/*
 * Builds quaternions and Euler view angles from a pose map's root, body, chest and head rotations
 * plus an actor yaw. orientation chains facing, root and head. eye places the head centre relative
 * to the actor. angles turns a quaternion back into degrees with the 180 offset and negated signs
 * that look applies to its basis, so the two round-trip. Bones missing from the pose count as
 * default transforms.
 */
package pro.lordara.lovsplayer.client;

import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;

/** Compose the committed body frame with the camera-facing rotation. */
public final class SceneViewRotation {
    /** Degrees to radians. */
    private static final float RAD = 0.017453292f;

    /** View angles of a basis turned further by yaw and pitch (degrees). */
    public static Vector3f look(Vector3f basis, float yaw, float pitch) {
        // The basis angles are turned into a quaternion by reversing the conventions of angles,
        // then given the extra yaw and pitch and read back as angles.
        return angles(new Quaternionf().rotationYXZ((180f - basis.x) * RAD, -basis.y * RAD, -basis.z * RAD).rotateY(-yaw * RAD).rotateX(-pitch * RAD));
    }

    private static BoneTransform part(Map<String, BoneTransform> pose, NpcBone bone) {
        return pose.getOrDefault(bone.id, new BoneTransform());
    }

    public static Quaternionf root(Map<String, BoneTransform> pose) {
        BoneTransform rp = part(pose, NpcBone.ROOT);
        // Root angles are applied in Z, Y, X order with Y and X negated, the same convention head
        // uses.
        return new Quaternionf().rotationZYX(rp.rz * RAD, -rp.ry * RAD, -rp.rx * RAD);
    }

    /** Head rotation: body and head roll and pitch, body, chest and head turn. */
    public static Quaternionf head(Map<String, BoneTransform> pose) {
        BoneTransform body = part(pose, NpcBone.BODY), chest = part(pose, NpcBone.CHEST), head = part(pose, NpcBone.HEAD);
        // Roll and pitch add the body and head values; the turn also adds the chest's Y.
        return new Quaternionf().rotationZYX((body.rz + head.rz) * RAD, -(body.ry + chest.ry + head.ry) * RAD, -(body.rx + head.rx) * RAD);
    }

    /** facing · root · head — the model's whole orientation as one unit quaternion. */
    public static Quaternionf orientation(Map<String, BoneTransform> pose, float yaw) {
        return new Quaternionf().rotationY((180f - yaw) * RAD)
                .mul(root(pose)).mul(head(pose)).normalize();
    }

    /** Eye position relative to the actor for the pose and facing. */
    public static Vector3f eye(Map<String, BoneTransform> pose, float yaw, Vector3f out) {
        BoneTransform rp = part(pose, NpcBone.ROOT);
        Quaternionf basis = new Quaternionf().rotationY((180f - yaw) * RAD);
        // The head centre is scaled by 15/16 and raised by 0.7071876 before root and facing rotate
        // it; the rotated root shift and a fixed 0.7 lift are added after.
        out.set(headCentre(pose)).mul(15f / 16f);
        out.y += 0.7071876f;
        root(pose).transform(out);
        basis.transform(out);
        // Add the root offset.
        return out.add(basis.transform(new Vector3f(-rp.shiftX / 16f, rp.height / 16f, rp.shiftZ / 16f)))
                .add(0, 0.7f, 0);
    }

    /** Head centre: (0, 0.25, 0) rotated by the head. */
    public static Vector3f headCentre(Map<String, BoneTransform> pose) {
        return head(pose).transform(new Vector3f(0f, 0.25f, 0f));
    }

    /** View angles (degrees) of the pose's orientation. */
    public static Vector3f angles(Map<String, BoneTransform> pose, float yaw) {
        return angles(orientation(pose, yaw));
    }

    /** Extract view angles (degrees) from an orientation, handling gimbal lock. */
    public static Vector3f angles(Quaternionf q) {
        Matrix3f m = new Matrix3f().set(q);
        // The clamp keeps asin defined when rounding pushes the entry just past ±1.
        double pitch = Math.asin(Math.max(-1, Math.min(1, -m.m21())));   // m21 = -sin(pitch)
        double yaw, zRad;
        // Near ±90° pitch, yaw and roll share one axis, so roll is set to zero and the whole turn
        // is read into yaw from the first row.
        if (Math.abs(m.m21()) > 0.999999) {                              // gimbal-locked pitch
            pitch = Math.copySign(Math.PI / 2, -m.m21());
            yaw = Math.atan2(-m.m02(), m.m00());                         // roll rides yaw here
            zRad = 0;
        } else {
            yaw = Math.atan2(m.m20(), m.m22());
            zRad = Math.atan2(m.m01(), m.m11());
        }
        // The 180 offset and sign flips map the extracted angles back to the convention
        // orientation and look take as input.
        return new Vector3f(180f - (float) yaw / RAD, -(float) pitch / RAD, -(float) zRad / RAD);
    }

    private SceneViewRotation() {}
}
