/*
 * Static helpers that place a hand or item target point relative to a face model. sample moves a
 * rest point toward a face contact point, and bite moves the sampled tip toward a point behind the
 * mouth centre. thickness and length turn a 0..1 amount into scale factors. Model coordinates are
 * divided by 16 and then mapped through the given matrix; transformPosition writes its result into
 * the vector it is given.
 */
package pro.lordara.lovsplayer.npc;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.facial.FacialData;
import pro.lordara.lovsplayer.facial.FacialExpression;
import pro.lordara.lovsplayer.facial.FacialMesh;
import pro.lordara.lovsplayer.facial.FacialPose;

public final class InspectionHandTarget
{
    /**
     * deep is clamped to 0..1; the factor falls from 1 to 0.35 with the flag set, or to 0.70
     * without it, e.g. flag set and deep 0.5 gives 1 − 0.325 = 0.675.
     */
    public static float thickness(boolean deepThroat, float deep)
    {
        return 1.0F - (deepThroat ? 0.65F : 0.30F) * FacialData.clamp(deep, 0, 1);
    }

    /**
     * Without the flag the result is always 1; with it, the result grows linearly to 1.35 at deep
     * 1.
     */
    public static float length(boolean deepThroat, float deep)
    {
        return 1.0F + (deepThroat ? 0.35F : 0) * FacialData.clamp(deep, 0, 1);
    }

    public static Vec3 bite(Matrix4f matrix, FacialData face, FacialPose pose, float limit, double thickness)
    {
        Vec3 tip = sample(matrix, face, pose, 1, 0, thickness);
        float top = FacialMesh.upper(face.x, face, pose);
        float bottom = FacialMesh.lower(face.x, face, pose);
        // Length of the transformed unit z axis, used below to divide the thickness so the
        // push-back stays the same size after the transform; the 0.05 floor keeps the divisor from
        // nearing zero.
        float scale = matrix.transformDirection(new Vector3f(0, 0, 1)).length();
        // Centre of the mouth (midpoint of upper and lower), pushed back along −z by 4.12 plus the
        // scaled thickness term, then converted from pixels by /16.
        Vector3f base = new Vector3f(face.x, (top + bottom) * 0.5F,
                -4.12F - (float) (thickness * 2.6 / Math.max(0.05F, scale))).div(16);
        matrix.transformPosition(base);
        // limit is clamped, so 0 returns the tip and 1 returns the point behind the mouth.
        return tip.lerp(new Vec3(base.x, base.y, base.z), FacialData.clamp(limit, 0, 1));
    }

    public static Vec3 sample(
            Matrix4f matrix, FacialData face, FacialPose pose, int mode, float limit, double thickness)
    {
        float t = FacialExpression.ease(FacialData.clamp(limit, 0, 1));
        float bottom = FacialMesh.lower(face.x, face, pose);
        float halfWidth = face.width * pose.width() * 0.5F;
        // Positive mode anchors near the face at 35% of the half width to the side; zero or
        // negative mode anchors at x = mode × 4 (e.g. −4 for mode −1), at z −2.8.
        Vector3f base = mode > 0
                ? new Vector3f(face.x + halfWidth * 0.35F, bottom + 0.25F, -4.3F).div(16)
                : new Vector3f(mode * 4, bottom + 0.25F, -2.8F).div(16);
        Vector3f inspect = FacialMesh.contactPoint(face, pose, mode).div(16);
        // Точка контакта слегка выносится вперёд от поверхности лица.
        float settle = (float) (0.1171875 * Math.max(0.25, Math.min(1.0, thickness)) * 1.2 + 0.006);
        inspect.z -= settle;
        matrix.transformPosition(base);
        matrix.transformPosition(inspect);
        Vector3f side = matrix.transformDirection(new Vector3f(mode, 0, 0));
        if (side.lengthSquared() > 0)
        {
            side.normalize();
        }
        // With thickness 1 this gives 0.1171875 + 0.012 = 0.1296875.
        float customRadius = (float) (0.1171875 * Math.max(0.25, Math.min(1.0, thickness)) + 0.012);
        // Боковой отступ опоры зависит от толщины предмета.
        float sideOffset = mode > 0 ? customRadius : 0.035F;
        base.add(side.mul(sideOffset));
        // Blends base in place toward the contact point by the eased t, after the side offset is
        // added, so the offset fades out as t approaches 1.
        base.lerp(inspect, t);
        return new Vec3(base.x, base.y, base.z);
    }

    private InspectionHandTarget()
    {
    }
}
