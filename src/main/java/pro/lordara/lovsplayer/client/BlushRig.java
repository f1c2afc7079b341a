/*
 * Renders two blush patches on the face, each made of several short slanted strokes. opacity maps
 * a point in head coordinates to a strength from 0 to 1 using the region's box, the eye position
 * and the stroke shapes. render samples it at the corners of a fine grid of quads over each region
 * and writes vertices whose alpha carries that value, so the edges fade smoothly across the quads.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.npc.BlushData;
import pro.lordara.lovsplayer.npc.HeadDynamicsData;

/** Draws the stroke-shaped blush clouds on the face. */
public final class BlushRig {
    /**
     * Returns zero outside the face area or the region box; otherwise the strongest of five
     * strokes, scaled by the strengths, the eye fade and a colour boost clamped to 1..4.
     */
    public static float opacity(BlushData data, BlushData.Region region,
                                 HeadDynamicsData head, float localX, float localY, float strength) {
        if (!data.enabled || localX <= -3.98f || localX >= 3.98f
                || localY <= 0f || localY >= 7.98f) return 0f;
        float eyeBottom = head.eyeY + head.eyeHeight + 0.08f;
        // Fade the blush in just below the lower eyelid.
        float eyeFade = Math.max(0f, Math.min(1f, (localY - eyeBottom) / 0.20f));

        // Normalises to -1..1 across the region box, so region x and y mark its centre.
        float dx = (localX - region.x) * 2f / region.width;
        float dy = (localY - region.y) * 2f / region.height;
        if (Math.abs(dx) >= 1f || Math.abs(dy) >= 1f) return 0f;
        // Five strokes, each given a horizontal lane, a vertical offset and a half-length in
        // normalised units.
        float[] lanes = {-0.72f, -0.37f, 0f, 0.37f, 0.7f};
        float[] bases = {0.12f, -0.10f, 0.08f, -0.16f, 0.02f};
        float[] lengths = {0.32f, 0.52f, 0.68f, 0.49f, 0.29f};
        float value = 0f;
        for (int i = 0; i < lanes.length; i++) {
            float local = dy - bases[i];
            // Adding 0.6 times the vertical distance slants each stroke.
            float lineX = dx - lanes[i] + local * 0.6f;
            // Full strength within 0.018 of the stroke line, fading to zero by 0.045.
            float line = 1f - smooth(0.018f, 0.045f, Math.abs(lineX));
            // Strokes fade out over the last 35% of their length.
            float length = 1f - smooth(lengths[i] * 0.65f, lengths[i], Math.abs(local));
            value = Math.max(value, line * length);
        }
        // A data strength of 1, a call strength of 1, full eye fade, a stroke value of 1 and a
        // colour boost of 2 give 1 × 0.5 × 2 = 1; boosts below 1 count as 1.
        return Math.min(1f, data.strength * strength * eyeFade * 0.50f
                * value * Math.max(1f, Math.min(4f, data.colorBoost)));
    }

    /**
     * Smoothstep: maps value between min and max to 0..1 with clamping, then eases it; t = 0.25
     * gives 0.15625 and t = 0.5 gives 0.5.
     */
    private static float smooth(float min, float max, float value) {
        float t = Math.max(0f, Math.min(1f, (value - min) / (max - min)));
        return t * t * (3f - 2f * t);
    }

    public static void render(PoseStack pose, VertexConsumer buffer, int light,
            HeadDynamicsData head, float strength) {
        BlushData data = head.blush;
        if (!data.enabled) return;
        // Skips near-zero strength, at which every vertex would be transparent.
        if (strength < 0.001f) return;
        float front = -0.2546875f;
        // 96×48 quads per region with four vertices each, which makes 36,864 vertices for both
        // regions per call.
        final int columns = 96;
        final int rows = 48;
        // Sample the cloud on a fine grid so its edges fade softly.
        for (BlushData.Region region : new BlushData.Region[]{data.left, data.right}) {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    for (int[] corner : new int[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}}) {
                        // Corner positions span the region box from its centre minus half its size
                        // to its centre plus half.
                        float u = region.x - region.width / 2f + region.width * (col + corner[0]) / columns;
                        float v = region.y - region.height / 2f + region.height * (row + corner[1]) / rows;
                        int alpha = Math.round(255f * opacity(data, region, head, u, v, strength));
                        // Face units are divided by 16 and y is shifted by 8 before the point is
                        // transformed, all at the fixed front depth.
                        Vector3f position = pose.last().pose().transformPosition(
                                u / 16f, (v - 8f) / 16f, front, new Vector3f());
                        Vector3f normal = pose.last().transformNormal(0f, 0f, -1f, new Vector3f());
                        // Alpha comes from opacity and RGB from the blush colour; texture
                        // coordinates stay at 0.5.
                        buffer.addVertex(position.x, position.y, position.z,
                                (alpha << 24) | (data.color & 0xffffff),
                                0.5f, 0.5f, OverlayTexture.NO_OVERLAY, light, normal.x, normal.y, normal.z);
                    }
                }
            }
        }
    }

    private BlushRig() {}
}
