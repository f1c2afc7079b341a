/*
 * Draws hearts in world space beside a head. A new heart starts every 42 units of age while its
 * birth is no later than lastEmission. It rises and sways for 64 units, then breaks into six
 * sparks for 10 more. Every glyph is drawn with the font as a billboard turned toward the camera,
 * and seed varies the side, colour and size. Only the two newest hearts are checked, which is
 * enough because each lasts 74 units and a new one starts every 42.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Hearts rising beside the head, each ending in a small burst of sparks. */
final class PetHeartEffect {
    private static final int[] COLORS = {16746170, 13409535, 16754640, 16765324, 9300735, 16098303};

    static void render(PoseStack head, MultiBufferSource buffers, double age, double lastEmission,
                       int seed, float scale, float headWidth, float headHeight) {
        if (age < 0D) return;
        var mc = Minecraft.getInstance();
        var center = head.last().pose().transformPosition(new Vector3f(0F, -0.25F, 0F));
        // At age 100, newest is 2, so hearts 1 and 2, born at 42 and 84, are drawn at local ages
        // 58 and 16.
        long newest = (long) Math.floor(age / 42D);
        for (long index = Math.max(0L, newest - 1L); index <= newest; index++) {
            double born = index * 42D, local = age - born;
            // Hearts born after lastEmission never appear, and a heart whose sparks have finished
            // at local 74 is skipped.
            if (born > lastEmission || local >= 74D) continue;
            float progress = (float) Math.min(1D, local / 64D);
            // The side alternates from one heart to the next, with seed's parity setting which
            // side comes first; & binds after +, so (index + seed) is masked.
            float side = (index + seed & 1L) == 0L ? -1F : 1F;
            float sway = (float) Math.sin(progress * Math.PI * 2D) * 0.055F;
            float x = side * (0.31F * headWidth + sway), y = 0.36F * headHeight * progress;
            var matrix = new Matrix4f().translation(center)
                    .rotate(mc.getEntityRenderDispatcher().cameraOrientation())
                    .scale(scale).translate(x, y, 0F);
            int color = COLORS[Math.floorMod((int) index + seed, COLORS.length)];
            float base = 0.017F + Math.floorMod((int) index + seed, 3) * 0.001F;
            if (local < 64D) {
                // Each heart fades in over its first 12 units and out over its last 6. At local 61
                // that is 1 × 3/6 = 0.5.
                float living = Math.min(1F, (float) local / 12F) * Math.min(1F, (64F - (float) local) / 6F);
                glyph(buffers, matrix, "♥", base * (0.85F + 0.15F * Math.min(1F, (float) local / 12F)), color, living);
            } else {
                // burst goes from 0 to 1 over local 64 to 74. The sparks spread out to 1.6 × base
                // and fade quadratically, so burst 0.5 gives a distance of 0.8 × base and an alpha
                // of 0.25.
                float burst = ((float) local - 64F) / 10F;
                float distance = base * 1.6F * burst;
                for (int spark = 0; spark < 6; spark++) {
                    double angle = spark * Math.PI / 3D + index * 0.7D;
                    glyph(buffers, new Matrix4f(matrix).translate((float) Math.cos(angle) * distance,
                            (float) Math.sin(angle) * distance, 0F), "·", base * 0.24F,
                            COLORS[(spark + Math.floorMod(seed, COLORS.length)) % COLORS.length], (1F - burst) * (1F - burst));
                }
            }
        }
    }

    private static void glyph(MultiBufferSource buffers, Matrix4f at, String text, float size, int color, float alpha) {
        // Alpha is clamped and turned into 0–255, and glyphs below 8 are dropped. The negative Y
        // scale flips the font's downward-growing Y, and the packed light 0xF000F0 draws at full
        // brightness.
        int a = (int) (Math.max(0F, Math.min(1F, alpha)) * 0xFF);
        if (a < 8) return;
        var font = Minecraft.getInstance().font;
        font.drawInBatch(text, -font.width(text) / 2F, -4F, (a << 24) | color, false,
                new Matrix4f(at).scale(size, -size, size), buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
}
