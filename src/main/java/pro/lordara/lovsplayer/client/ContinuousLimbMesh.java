/*
 * Builds a limb 12 units tall from two 6-unit box segments split at top + 6, emitting quads
 * straight to a vertex consumer. JointSeamMesh draws the seam first. Upper-segment corners stay
 * where given. Lower-segment corners are taken relative to the joint, scaled, rotated by the lower
 * part's rotation and moved to its offset. Each quad's corners go through point, get one face
 * normal, and are emitted with positions divided by 16 and texture coordinates divided by 64.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Emits a limb as two box segments split at the joint; the lower segment follows the animated rotation
 * of the lower part, and a seam mesh joins the two.
 */
final class ContinuousLimbMesh {

    private ContinuousLimbMesh() {}

    static void render(PoseStack pose, VertexConsumer consumer, ModelPart lower, float minX, float width, float depth,
                       float top, float textureWidth, int u, int v, float inflate, int light, int overlay, int color) {
        // Built once and reused for every lower-segment corner, applied as Z, then Y, then X from
        // the lower part's angles.
        Quaternionf rotation = new Quaternionf().rotationZYX(lower.zRot, lower.yRot, lower.xRot);
        float joint = top + 6.0F;
        JointSeamMesh.render(pose, consumer, lower, joint,
                minX - inflate, minX + width + inflate, -depth * 0.5F - inflate, depth * 0.5F + inflate,
                u, v + 9.5F, textureWidth, light, overlay, color);
        for (int i = 0; i < 2; i++) {
            // The upper segment stays in model space; the lower one is transformed by the lower part.
            ModelPart rest = i == 0 ? null : lower;
            float minimumX = minX - inflate;
            float maximumX = minX + width + inflate;
            float frontZ = -depth * 0.5F - inflate;
            float backZ = depth * 0.5F + inflate;
            // Inflate is added only at the outer ends, not at the joint, so the halves meet
            // exactly; with top 0 and inflate 0.25 the upper spans -0.25 to 6 and the lower 6 to
            // 12.25.
            float minimumY = i == 0 ? top - inflate : joint;
            float maximumY = i == 0 ? joint : top + 12.0F + inflate;
            // Each segment takes its own 6-row texture band below a 4-row cap area: v+4 to v+10
            // for the upper, v+10 to v+16 for the lower.
            float v0 = v + 4.0F + i * 6.0F;
            float v1 = v0 + 6.0F;
            quad(pose, consumer, rest, rotation, joint, light, overlay, color,
                    maximumX, minimumY, frontZ, minimumX, minimumY, frontZ, minimumX, maximumY, frontZ, maximumX, maximumY, frontZ,
                    u + 4, v0, u + 4 + textureWidth, v1);
            quad(pose, consumer, rest, rotation, joint, light, overlay, color,
                    minimumX, minimumY, backZ, maximumX, minimumY, backZ, maximumX, maximumY, backZ, minimumX, maximumY, backZ,
                    u + 8 + textureWidth, v0, u + 8 + 2 * textureWidth, v1);
            quad(pose, consumer, rest, rotation, joint, light, overlay, color,
                    minimumX, minimumY, frontZ, minimumX, minimumY, backZ, minimumX, maximumY, backZ, minimumX, maximumY, frontZ,
                    u, v0, u + 4, v1);
            quad(pose, consumer, rest, rotation, joint, light, overlay, color,
                    maximumX, minimumY, backZ, maximumX, minimumY, frontZ, maximumX, maximumY, frontZ, maximumX, maximumY, backZ,
                    u + 4 + textureWidth, v0, u + 8 + textureWidth, v1);
            // Face at minimumY: the upper segment uses the 4-row cap band v to v+4, while the
            // lower reuses the first row of its own side band.
            quad(pose, consumer, rest, rotation, joint, light, overlay, color,
                    maximumX, minimumY, backZ, minimumX, minimumY, backZ, minimumX, minimumY, frontZ, maximumX, minimumY, frontZ,
                    u + 4, i == 0 ? v : v0, u + 4 + textureWidth, i == 0 ? v + 4 : v0 + 1);
            // Face at maximumY: the upper takes the last row of its side band, and the lower takes
            // the cap band beside the other one, with v running from v+4 back to v.
            quad(pose, consumer, rest, rotation, joint, light, overlay, color,
                    maximumX, maximumY, frontZ, minimumX, maximumY, frontZ, minimumX, maximumY, backZ, maximumX, maximumY, backZ,
                    i == 0 ? u + 4 : u + 4 + textureWidth, i == 0 ? v1 - 1 : v + 4,
                    i == 0 ? u + 4 + textureWidth : u + 4 + 2 * textureWidth, i == 0 ? v1 : v);
        }
    }

    private static Vector3f point(float x, float y, float z, ModelPart rest, Quaternionf rotation, float joint) {
        // A null part marks the upper segment, whose corners are already in model space.
        if (rest == null) return new Vector3f(x, y, z);
        // Subtracting joint makes the joint the pivot: y = 9 with joint 6 becomes 3 before scaling
        // and rotation, then the part's x, y, z offset is added.
        Vector3f value = new Vector3f(x, y - joint, z);
        value.mul(rest.xScale, rest.yScale, rest.zScale);
        return rotation.transform(value).add(rest.x, rest.y, rest.z);
    }

    private static void quad(PoseStack pose, VertexConsumer consumer, ModelPart rest, Quaternionf rotation, float joint,
                             int light, int overlay, int color, float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float u0, float v0, float u1, float v1) {
        Vector3f p0 = point(x0, y0, z0, rest, rotation, joint);
        Vector3f p1 = point(x1, y1, z1, rest, rotation, joint);
        Vector3f p2 = point(x2, y2, z2, rest, rotation, joint);
        Vector3f p3 = point(x3, y3, z3, rest, rotation, joint);
        // The normal is the cross product of the edges p0→p1 and p0→p2, so corner winding decides
        // which way the face points.
        Vector3f normal = new Vector3f(p1).sub(p0).cross(new Vector3f(p2).sub(p0));
        // Skip degenerate faces.
        if (normal.lengthSquared() < 1.0e-12F) return;
        normal.normalize();
        // The corners take (u1,v0), (u0,v0), (u0,v1), (u1,v1) in that order, so the first corner
        // gets the high u.
        emit(pose, consumer, p0, u1, v0, normal, light, overlay, color);
        emit(pose, consumer, p1, u0, v0, normal, light, overlay, color);
        emit(pose, consumer, p2, u0, v1, normal, light, overlay, color);
        emit(pose, consumer, p3, u1, v1, normal, light, overlay, color);
    }

    private static void emit(PoseStack pose, VertexConsumer consumer, Vector3f point, float u, float v,
                             Vector3f normal, int light, int overlay, int color) {
        // Converts model units to blocks. This mutates the vector, which is always a fresh one
        // from point.
        point.div(16.0F);
        pose.last().pose().transformPosition(point);
        // The normal is written into a new vector, so the shared face normal stays untouched for
        // the other three corners.
        Vector3f transformedNormal = pose.last().transformNormal(normal.x, normal.y, normal.z, new Vector3f());
        consumer.addVertex(point.x, point.y, point.z, color, u / 64.0F, v / 64.0F, overlay, light,
                transformedNormal.x, transformedNormal.y, transformedNormal.z);
    }
}
