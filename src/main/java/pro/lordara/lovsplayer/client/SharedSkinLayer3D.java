/*
 * Draws the outer skin layer of an NPC body as a shell of small boxes, one per skin texel, instead
 * of flat quads. The buffer-source render looks up the cached skin texture and opens a translucent
 * entity buffer. It wraps that buffer through the model's stroke buffer and hands off to the
 * consumer overload, which decides which bones get a shell. For each bone, part moves the pose to
 * the bone, and renderShell walks the texels of every box face, sizing each voxel with the edge
 * and row helpers. voxel, quad and vertex then emit the geometry, and the pose is pushed and
 * popped around each bone so transforms never leak between bones.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.NpcBone;

public final class SharedSkinLayer3D {
    /**
     * Packed colour with every bit set, used as opaque white for the vertex tint.
     */
    private static final int WHITE = -1;
    /**
     * Gap in model pixels kept between the base surface and the inner side of each voxel, so the
     * shell never coincides with the base skin faces.
     */
    private static final float BASE_EPSILON = 0.002F;

    /**
     * Resolves the texture for data.skinUrl through SkinCache and opens an entityTranslucent
     * buffer for it. The consumer then passes through model.strokeBuffer before reaching the
     * shared render path.
     */
    public static void render(final PoseStack poseStack, final MultiBufferSource buffers, final int light, final BodyData data, final SharedBodyModel<?> model) {
        final ResourceLocation texture = SkinCache.get(data.skinUrl);
        final VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(texture, true));
        render(poseStack, model.strokeBuffer(poseStack, out), light, data, model);
    }

    /**
     * Expects a consumer already bound to the skin texture. textureScale from SkinCache is how
     * many texture pixels one model pixel spans along each axis.
     */
    public static void render(final PoseStack poseStack, final VertexConsumer out, final int light, final BodyData data, final SharedBodyModel<?> model) {
        final int textureScale = SkinCache.skinScale(data.skinUrl);
        // The head shell is drawn only when facial features are off and hair dynamics are absent
        // or disabled; a null headDynamics counts as no hair.
        if (!data.facial.enabled && (data.headDynamics == null || !data.headDynamics.hairEnabled)) {
            part(poseStack, out, light, model, NpcBone.HEAD, -4.0F, -8.0F, -4.0F, 8, 8, 8, 32, 0, 0, 8, true, true, 0.5F, textureScale);
        }
        // The torso shell is skipped only when a custom torso shape exists and also claims the
        // second layer.
        if (data.modelShape == null || !data.modelShape.hasCustomTorso() || !data.modelShape.shapeSecondLayer) {
            // Chest and body share the 8x12x4 box at texture (16,32) but split its 12 texture
            // rows. Chest takes rows 0-5 and caps the top, while body takes rows 6-11 and caps the
            // bottom, each drawn relative to its own bone.
            part(poseStack, out, light, model, NpcBone.CHEST, -4.0F, -6.0F, -2.0F, 8, 12, 4, 16, 32, 0, 6, true, false, 0.25F, textureScale);
            part(poseStack, out, light, model, NpcBone.BODY, -4.0F, -6.0F, -2.0F, 8, 12, 4, 16, 32, 6, 6, false, true, 0.25F, textureScale);
        }
        // The breast layer is always handed to the model, whatever the checks above decided.
        model.renderBreastSkinLayer3D(poseStack, out, light, OverlayTexture.NO_OVERLAY, WHITE, textureScale);
    }

    /**
     * x, y and z are the box corner in model pixels relative to the bone; rowStart and rowCount
     * select a horizontal band of the texture.
     */
    private static void part(final PoseStack poseStack, final VertexConsumer out, final int light, final SharedBodyModel<?> model,
                             NpcBone bone, final float x, final float y, final float z, final int width, final int fullHeight,
                             final int depth, final int texU, final int texV, final int rowStart, final int rowCount,
                             final boolean top, final boolean bottom, final float inflate, final int textureScale) {
        final ModelPart part = model.bonePart(bone);
        // A missing, hidden or skip-drawn bone draws nothing and leaves the pose stack untouched.
        if (part == null || !part.visible || part.skipDraw) return;
        // Pushing before translateToBone lets the pop below undo the bone transform, so the next
        // bone starts from the same pose.
        poseStack.pushPose();
        model.translateToBone(bone, poseStack);
        renderShell(poseStack.last(), out, light, x, y, z, width, fullHeight, depth, texU, texV, rowStart, rowCount, top, bottom, inflate, textureScale);
        poseStack.popPose();
    }

    /**
     * Emits one voxel per texel on the four side faces of the band, plus top and bottom faces when
     * those flags are set. Each voxel reaches from BASE_EPSILON outside the base face to inflate
     * outside it.
     */
    private static void renderShell(final PoseStack.Pose pose, final VertexConsumer out, final int light,
                                    final float x0, final float y0, final float z0, final int width, final int height,
                                    final int depth, final int texU, final int texV, final int rowStart, final int rowCount,
                                    final boolean top, final boolean bottom, final float inflate, final int textureScale) {
        // Scales below 1 are clamped to 1. With scale 2 and width 8, widthPixels is 16, each voxel
        // is 0.5 model pixels wide, and texel, the UV step, is 0.5 in the 64-unit grid.
        final int scale = Math.max(1, textureScale);
        final float texel = 1.0F / scale;
        final int widthPixels = width * scale;
        final int depthPixels = depth * scale;
        final int rowPixels = rowCount * scale;
        final int rowStartPixels = rowStart * scale;
        // Normals are transformed once per shell and shared by every voxel, since all voxels under
        // this pose share its orientation.
        final Normals normals = new Normals(
                pose.transformNormal(1.0F, 0.0F, 0.0F, new Vector3f()),
                pose.transformNormal(-1.0F, 0.0F, 0.0F, new Vector3f()),
                pose.transformNormal(0.0F, 1.0F, 0.0F, new Vector3f()),
                pose.transformNormal(0.0F, -1.0F, 0.0F, new Vector3f()),
                pose.transformNormal(0.0F, 0.0F, 1.0F, new Vector3f()),
                pose.transformNormal(0.0F, 0.0F, -1.0F, new Vector3f())
        );
        for (int u = 0; u < widthPixels; u++) {
            final float ax0 = edgeMin(x0, u, widthPixels, scale, inflate), ax1 = edgeMax(x0, u, widthPixels, scale, inflate);
            for (int row = 0; row < rowPixels; row++) {
                // rowStart only offsets texture rows; the geometry always starts at y0, so where a
                // band sits comes from its bone.
                int v = rowStartPixels + row;
                final float ay0 = rowMin(y0, row, rowPixels, scale, top, inflate), ay1 = rowMax(y0, row, rowPixels, scale, bottom, inflate);
                // Front voxels lie on the z0 side, reading the face area at (texU+depth,
                // texV+depth).
                voxel(out, pose.pose(), normals, light, ax0, ax1, ay0, ay1, z0 - inflate, z0 - BASE_EPSILON, texU + depth + u * texel, texV + depth + v * texel, texel);
                // The back face is mirrored, so texture column 0 lands at the x0+width end.
                final int backX = widthPixels - 1 - u;
                final float bx0 = edgeMin(x0, backX, widthPixels, scale, inflate), bx1 = edgeMax(x0, backX, widthPixels, scale, inflate);
                // The back face texture starts at texU + 2*depth + width.
                voxel(out, pose.pose(), normals, light, bx0, bx1, ay0, ay1, z0 + depth + BASE_EPSILON, z0 + depth + inflate, texU + depth + width + depth + u * texel, texV + depth + v * texel, texel);
            }
        }
        for (int u = 0; u < depthPixels; u++) {
            // The x0 (west) face runs z in reverse, while the x0+width (east) face runs it
            // forward.
            final int westZ = depthPixels - 1 - u;
            final float wz0 = edgeMin(z0, westZ, depthPixels, scale, inflate), wz1 = edgeMax(z0, westZ, depthPixels, scale, inflate);
            final float ez0 = edgeMin(z0, u, depthPixels, scale, inflate), ez1 = edgeMax(z0, u, depthPixels, scale, inflate);
            for (int row = 0; row < rowPixels; row++) {
                int v = rowStartPixels + row;
                final float ay0 = rowMin(y0, row, rowPixels, scale, top, inflate), ay1 = rowMax(y0, row, rowPixels, scale, bottom, inflate);
                voxel(out, pose.pose(), normals, light, x0 - inflate, x0 - BASE_EPSILON, ay0, ay1, wz0, wz1, texU + u * texel, texV + depth + v * texel, texel);
                // The east face texture sits at texU+depth+width, after the west and front areas.
                voxel(out, pose.pose(), normals, light, x0 + width + BASE_EPSILON, x0 + width + inflate, ay0, ay1, ez0, ez1, texU + depth + width + u * texel, texV + depth + v * texel, texel);
            }
        }
        // For the 8x8x8 head at scale 1, the shell totals 128 front/back, 128 side and 64 top
        // voxels, or 1920 quads.
        if (top) {
            for (int u = 0; u < widthPixels; u++) {
                final float ax0 = edgeMin(x0, u, widthPixels, scale, inflate), ax1 = edgeMax(x0, u, widthPixels, scale, inflate);
                for (int v = 0; v < depthPixels; v++) {
                    // Texture row 0 of the top and bottom faces maps to the z column furthest from
                    // z0.
                    final int zi = depthPixels - 1 - v;
                    final float az0 = edgeMin(z0, zi, depthPixels, scale, inflate), az1 = edgeMax(z0, zi, depthPixels, scale, inflate);
                    voxel(out, pose.pose(), normals, light, ax0, ax1, y0 - inflate, y0 - BASE_EPSILON, az0, az1, texU + depth + u * texel, texV + v * texel, texel);
                }
            }
        }
        if (bottom) {
            // The bottom plane sits rowCount model pixels below y0, at the end of the band,
            // regardless of rowStart.
            final float bottomY = y0 + rowCount;
            for (int u = 0; u < widthPixels; u++) {
                final float ax0 = edgeMin(x0, u, widthPixels, scale, inflate), ax1 = edgeMax(x0, u, widthPixels, scale, inflate);
                for (int v = 0; v < depthPixels; v++) {
                    final int zi = depthPixels - 1 - v;
                    final float az0 = edgeMin(z0, zi, depthPixels, scale, inflate), az1 = edgeMax(z0, zi, depthPixels, scale, inflate);
                    voxel(out, pose.pose(), normals, light, ax0, ax1, bottomY + BASE_EPSILON, bottomY + inflate, az0, az1, texU + width + depth + u * texel, texV + v * texel, texel);
                }
            }
        }
    }

    /**
     * Only the first column is pushed outward by inflate, and edgeMax pushes only the last, so the
     * outermost voxels cover the box edges. For the head (base -4, scale 1, inflate 0.5), column 0
     * starts at -4.5 and column 7 ends at 4.5.
     */
    private static float edgeMin(final float base, final int index, final int count, final int scale, final float inflate) {
        return base + index / (float) scale - (index == 0 ? inflate : 0.0F);
    }

    private static float edgeMax(final float base, final int index, final int count, final int scale, final float inflate) {
        return base + (index + 1.0F) / scale + (index == count - 1 ? inflate : 0.0F);
    }

    /**
     * Rows extend outward only at a capped end, so an uncapped end, such as the chest's lower
     * edge, stays flush with the box.
     */
    private static float rowMin(final float base, final int row, final int count, final int scale, final boolean top, final float inflate) {
        return base + row / (float) scale - (top && row == 0 ? inflate : 0.0F);
    }

    private static float rowMax(final float base, final int row, final int count, final int scale, final boolean bottom, final float inflate) {
        return base + (row + 1.0F) / scale + (bottom && row == count - 1 ? inflate : 0.0F);
    }

    /**
     * All six faces sample the same texel square, so the whole box shows one texel's colour. A
     * voxel is emitted for every texel regardless of its content.
     */
    private static void voxel(final VertexConsumer out, final Matrix4f matrix, final Normals n, final int light,
                              final float x0, final float x1, final float y0, final float y1, final float z0, final float z1,
                              final float u, final float v, final float texel) {
        quad(out, matrix, light, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u, v, texel, n.positiveX);
        quad(out, matrix, light, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u, v, texel, n.negativeX);
        quad(out, matrix, light, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, u, v, texel, n.positiveY);
        quad(out, matrix, light, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, u, v, texel, n.negativeY);
        quad(out, matrix, light, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u, v, texel, n.positiveZ);
        quad(out, matrix, light, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u, v, texel, n.negativeZ);
    }

    /**
     * Corners a, b, c and d get UVs (u+texel,v), (u,v), (u,v+texel) and (u+texel,v+texel); the
     * caller's corner order sets each face's winding.
     */
    private static void quad(final VertexConsumer buffer, final Matrix4f matrix, final int light,
                             final float ax, final float ay, final float az, final float bx, final float by, final float bz,
                             final float cx, final float cy, final float cz, final float dx, final float dy, final float dz,
                             final float u, final float v, final float texel, final Vector3f normal) {
        vertex(buffer, matrix, light, ax, ay, az, u + texel, v, normal);
        vertex(buffer, matrix, light, bx, by, bz, u, v, normal);
        vertex(buffer, matrix, light, cx, cy, cz, u, v + texel, normal);
        vertex(buffer, matrix, light, dx, dy, dz, u + texel, v + texel, normal);
    }

    private static void vertex(final VertexConsumer buffer, final Matrix4f matrix, final int light,
                               final float x, final float y, final float z, final float u, final float v, final Vector3f normal) {
        // Model pixels become block units by dividing by 16. The pose matrix is then applied by
        // hand as an affine transform, ignoring its projective row.
        final float sx = x / 16.0F, sy = y / 16.0F, sz = z / 16.0F;
        final float px = matrix.m00() * sx + matrix.m10() * sy + matrix.m20() * sz + matrix.m30();
        final float py = matrix.m01() * sx + matrix.m11() * sy + matrix.m21() * sz + matrix.m31();
        final float pz = matrix.m02() * sx + matrix.m12() * sy + matrix.m22() * sz + matrix.m32();
        // UVs are divided by 64 because every offset is kept in the 64-unit skin grid, with
        // texture scale absorbed into texel size.
        buffer.addVertex(px, py, pz, WHITE, u / 64.0F, v / 64.0F, OverlayTexture.NO_OVERLAY, light, normal.x(), normal.y(), normal.z());
    }

    /**
     * Holds the six pose-transformed axis normals so every quad reuses them instead of
     * transforming per face.
     */
    private record Normals(Vector3f positiveX, Vector3f negativeX, Vector3f positiveY, Vector3f negativeY,
                           Vector3f positiveZ, Vector3f negativeZ) {}
}
