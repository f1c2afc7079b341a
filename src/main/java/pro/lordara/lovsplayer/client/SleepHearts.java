/*
 * Draws a short stream of heart glyphs that face the camera above a head pose. Each 42-tick slot
 * of `age` starts one heart, which rises and sways for 64 ticks and then breaks into six spreading
 * sparks for 10 more ticks. `render` works out which slots are live and builds a camera-facing
 * matrix for each glyph. It passes the text drawing to `glyph`, which clamps the alpha and skips
 * glyphs that would be almost invisible.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Hearts floating up from a sleeping head on alternating sides, then bursting into sparks. */
public final class SleepHearts {
	/**
	 * Picked by slot index plus seed, so neighbouring hearts get different entries; `glyph` adds
	 * the alpha byte later.
	 */
	private static final int[] COLORS = {0xFF86BA, 0xCC9CFF, 0xFFA7D0, 0xFFD18C, 0x8DEAFF, 0xF5A3FF};

	public static void render(PoseStack head, MultiBufferSource buffers, double age, double settle, int seed,
			float guiScale, float widthScale, float heightScale) {
		// A negative age draws nothing.
		if (age < 0) return;
		Minecraft mc = Minecraft.getInstance();
		Vector3f center = head.last().pose().transformPosition(new Vector3f(0.0f, -0.25f, 0.0f));
		// Index of the newest slot: age 100 gives slot 2, born at 84. A heart lives 74 ticks,
		// longer than the 42-tick spacing, so the loop also visits the slot before it (slot 1, 58
		// ticks old). At most two hearts overlap.
		long newest = (long) Math.floor(age / 42.0);
		for (long index = Math.max(0, newest - 1); index <= newest; index++) {
			double born = index * 42.0;
			double ticks = age - born;
			// Slots born after `settle` never appear, so no hearts start after that point; hearts
			// older than 74 ticks are finished.
			if (born > settle || ticks >= 74.0) continue;
			float progress = (float) Math.min(1.0, ticks / 64.0);
			// Sides alternate with the slot's parity, and the seed shifts which side comes first.
			int side = ((index + seed) & 1) == 0 ? -1 : 1;
			float sway = (float) Math.sin(progress * Math.PI * 2.0) * 0.055f;
			float x = side * (0.31f * widthScale + sway);
			float y = 0.36f * heightScale * progress;
			// Moves to the head point, turns to the camera orientation so the glyph faces the
			// viewer, applies the GUI scale, then offsets within that plane.
			Matrix4f base = new Matrix4f()
					.translation(center)
					.rotate(mc.getEntityRenderDispatcher().cameraOrientation())
					.scale(guiScale)
					.translate(x, y, 0.0f);
			int color = COLORS[Math.floorMod((int) index + seed, COLORS.length)];
			float size = 0.017f + Math.floorMod((int) index + seed, 3) * 0.001f;
			if (ticks < 64.0) {
				// Fades in over the first 12 ticks and out over the last 6 before 64. At tick 61,
				// alpha = 1 × min(1, 3/6) = 0.5.
				float fade = Math.min(1.0f, (float) ticks / 12.0f);
				float alpha = fade * Math.min(1.0f, (64.0f - (float) ticks) / 6.0f);
				glyph(buffers, base, "♥", size * (0.85f + 0.15f * fade), color, alpha);
			} else {
				// `t` runs 0 to 1 over ticks 64–74, while the ring radius grows and the alpha
				// falls as (1 − t)².
				float t = ((float) ticks - 64.0f) / 10.0f;
				float radius = size * 1.6f * t;
				for (int i = 0; i < 6; i++) {
					// Six sparks 60° apart, with each heart's ring turned by index × 0.7 radians.
					double angle = i * Math.PI / 3.0 + index * 0.7;
					Matrix4f spark = new Matrix4f(base).translate((float) Math.cos(angle) * radius,
							(float) Math.sin(angle) * radius, 0.0f);
					glyph(buffers, spark, "·", size * 0.24f,
							COLORS[(i + Math.floorMod(seed, COLORS.length)) % COLORS.length], (1.0f - t) * (1.0f - t));
				}
			}
		}
	}

	private static void glyph(MultiBufferSource buffers, Matrix4f at, String text, float size, int color,
			float alpha) {
		// Clamps alpha to 0–1 and scales it to a byte; below 8 nothing is drawn, so alpha 0.03
		// gives 7 and is skipped.
		int alphaBits = (int) (Math.max(0.0f, Math.min(1.0f, alpha)) * 255.0f);
		if (alphaBits < 8) return;
		Font font = Minecraft.getInstance().font;
		// Centres the text horizontally and negates the y scale so text drawn downward reads
		// upright in world space; full-bright light ignores the surroundings.
		font.drawInBatch(text, -font.width(text) / 2.0f, -4.0f, (alphaBits << 24) | color, false,
				new Matrix4f(at).scale(size, -size, size), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
	}

	private SleepHearts() {
	}
}
