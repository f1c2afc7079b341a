/*
 * Builds four side walls, each made of two triangles. They join a rectangle at height seam in the
 * parent's space to the same rectangle carried by the moving part's scale, rotation and pivot,
 * which covers the gap a bent joint opens. Positions are in model pixels and become block units on
 * emit, while UVs are in texels of a 64-texel texture. Each triangle's normal is flipped to agree
 * with its wall's reference direction, turned halfway through the joint rotation.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Seam mesh joining a fixed ring to the same ring turned by the moving part's ZYX rotation. */
final class JointSeamMesh {
    private JointSeamMesh() {}

    static void render(PoseStack stack, VertexConsumer out, ModelPart moving, float seam,
                       float left, float right, float front, float back,
                       float u, float v, float textureWidth, int light, int overlay, int color) {
        var basis = new Quaternionf().rotationZYX(moving.zRot, moving.yRot, moving.xRot);
        Vector3f[] bottom = {new Vector3f(right, seam, front), new Vector3f(left, seam, front),
                new Vector3f(left, seam, back), new Vector3f(right, seam, back)};
        Vector3f[] top = new Vector3f[4];
        // Each top corner drops the seam height to the part's pivot plane, applies the part's x
        // and z scale, is rotated, and is then moved to the part's position. With no rotation and
        // unit scale, top[i] is bottom[i] shifted onto the pivot.
        for (int i = 0; i < 4; i++) top[i] = basis.transform(new Vector3f(
                bottom[i].x * moving.xScale, 0F, bottom[i].z * moving.zScale)).add(moving.x, moving.y, moving.z);
        // Wall i runs from corner i to corner i+1, and its U span runs from ua[i] to ub[i], with
        // offsets built from u and textureWidth.
        float[] ua = {u + 4F + textureWidth, u + 4F, u + 8F + textureWidth, u + 8F + textureWidth};
        float[] ub = {u + 4F, u, u + 8F + textureWidth * 2F, u + 4F + textureWidth};
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // The V span equals how far the wall's corners move, clamped to between 0.5 and 4
            // texels and centred on v. Corners 3 apart give a span from v-1.5 to v+1.5.
            float depth = Math.max(0.5F, Math.min(4F, Math.max(bottom[i].distance(top[i]), bottom[j].distance(top[j]))));
            float va = v - depth * 0.5F, vb = v + depth * 0.5F;
            // The corners run right-front, left-front, left-back, right-back, so wall 0 joins the
            // front pair and gets -Z, and wall 1 joins the left pair and gets -X.
            var outward = switch (i) {
                case 0 -> new Vector3f(0F, 0F, -1F);
                case 1 -> new Vector3f(-1F, 0F, 0F);
                case 2 -> new Vector3f(0F, 0F, 1F);
                default -> new Vector3f(1F, 0F, 0F);
            };
            // Slerping from the identity by 0.5 gives half the joint rotation, so the reference
            // direction lies between the fixed ring and the moved ring; transform changes outward
            // in place.
            new Quaternionf().slerp(basis, 0.5F).transform(outward);
            triangle(stack, out, bottom[i], bottom[j], top[j], ua[i], ub[i], ub[i], va, va, vb, outward, light, overlay, color);
            triangle(stack, out, bottom[i], top[j], top[i], ua[i], ub[i], ua[i], va, vb, vb, outward, light, overlay, color);
        }
    }

    private static void triangle(PoseStack stack, VertexConsumer out, Vector3f a, Vector3f b, Vector3f c,
                                 float ua, float ub, float uc, float va, float vb, float vc,
                                 Vector3f outward, int light, int overlay, int color) {
        var normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
        // A triangle that collapses to a line or a point is skipped rather than normalising a zero
        // vector.
        if (normal.lengthSquared() < 1.0E-10F) return;
        normal.normalize();
        // If the winding faces inward, swapping b and c together with their UVs reverses it, so
        // the face and its normal point outward.
        if (normal.dot(outward) < 0F) {
            Vector3f swap = b; b = c; c = swap;
            float value = ub; ub = uc; uc = value; value = vb; vb = vc; vc = value;
            normal.negate();
        }
        emit(stack, out, a, ua, va, normal, light, overlay, color);
        emit(stack, out, b, ub, vb, normal, light, overlay, color);
        emit(stack, out, c, uc, vc, normal, light, overlay, color);
        // Repeating c makes each triangle a four-vertex quad with one collapsed edge.
        emit(stack, out, c, uc, vc, normal, light, overlay, color);
    }

    private static void emit(PoseStack stack, VertexConsumer out, Vector3f point,
                             float u, float v, Vector3f normal, int light, int overlay, int color) {
        // Dividing by 16 turns pixels into block units before the pose matrix applies. The normal
        // goes through the pose's normal matrix, so it stays correct under rotation.
        var p = stack.last().pose().transformPosition(new Vector3f(point).div(16F));
        var n = stack.last().transformNormal(normal.x, normal.y, normal.z, new Vector3f());
        out.addVertex(p.x, p.y, p.z, color, u / 64F, v / 64F, overlay, light, n.x, n.y, n.z);
    }
}
