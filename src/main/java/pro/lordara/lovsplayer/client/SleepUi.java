/*
 * Static drawing helpers for the sleep overlay. `frame` cuts a 512×512 panel texture into a 5×3
 * grid and stretches it to any size. `eyelids` draws through the `Canvas` callback, so it needs
 * only a fill function; the screen passes `g::fill`. `caption` draws one translated line in a
 * custom font near the bottom of the screen.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import pro.lordara.lovsplayer.LovsPlayer;

/** Shared sleep overlay drawing: framed panels, eyelids and captions. */
public final class SleepUi {
	private static final ResourceLocation PANEL = LovsPlayer.id("textures/gui/bed_sleep_frame.png");

	/** Draws the panel texture sliced into corners, edges and a centre gem column, tinted by the given colour. */
	static void frame(GuiGraphics g, int x, int y, int w, int h,
					  int corner, float red, float green, float blue) {
		// The tint is set through `setColor` and always reset to white in `finally`; otherwise
		// later blits would keep the tint.
		RenderSystem.enableBlend();
		g.setColor(red, green, blue, 1.0f);
		int gem = Math.max(2, corner / 7);
		// Source cuts give five columns (corner, edge, gem, edge, corner) and three rows. The
		// destination keeps corners `corner` pixels wide and a centre gem 2 × gem wide; corner 11
		// gives gem = max(2, 1) = 2.
		int[] sx = {0, 144, 240, 272, 368, 512};
		int[] sy = {0, 144, 368, 512};
		int[] dx = {x, x + corner, x + w / 2 - gem, x + w / 2 + gem, x + w - corner, x + w};
		int[] dy = {y, y + corner, y + h - corner, y + h};
		try {
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 5; col++) {
					g.blit(PANEL, dx[col], dy[row], dx[col + 1] - dx[col], dy[row + 1] - dy[row],
							sx[col], sy[row], sx[col + 1] - sx[col], sy[row + 1] - sy[row], 512, 512);
				}
			}
		} finally {
			g.setColor(1, 1, 1, 1);
		}
	}

	@FunctionalInterface
	public interface Canvas {
		/**
		 * Same shape as `GuiGraphics.fill`.
		 */
		void fill(int x1, int y1, int x2, int y2, int color);
	}

	/** Top and bottom eyelids closing toward the centre, with a curved, softened edge. */
	public static void eyelids(Canvas c, int w, int h, float closed) {
		// Draws nothing for an empty area, or a non-finite or non-positive closure. Values are
		// capped at 1, and anything from 0.999 up fills the screen black.
		if (w < 1 || h < 1 || !Float.isFinite(closed) || closed <= 0.0f) return;
		closed = Math.min(1.0f, closed);
		if (closed >= 0.999f) {
			c.fill(0, 0, w, h, 0xFF000000);
			return;
		}
		// Uses 48 vertical strips. Each lid edge sits at half the height times `closed`, pulled
		// back by up to 0.13h × (1 − closed) near the middle strips, which curves the lid. With h
		// 200 and closed 0.5, the centre edge is round(200 × (0.25 − 0.065)) = 37.
		for (int i = 0; i < 48 && closed > 0.0f; i++) {
			int x1 = i * w / 48, x2 = (i + 1) * w / 48;
			float curve = (float) Math.sin(Math.PI * (i + 0.5) / 48.0);
			int edge = Math.max(0, Math.round(h * (0.50f * closed - 0.13f * (1.0f - closed) * curve)));
			if (edge <= 0) continue;
			c.fill(x1, 0, x2, edge, 0xFF000000);
			c.fill(x1, h - edge, x2, h, 0xFF000000);
			// A band of translucent black at least 1 pixel deep softens each edge and stops at the
			// midline, so the two lids never overlap.
			int soft = Math.max(1, h / 100);
			c.fill(x1, edge, x2, Math.min(h / 2, edge + soft), 0x88000000);
			c.fill(x1, Math.max(h / 2, h - edge - soft), x2, h - edge, 0x88000000);
		}
	}

	static void caption(GuiGraphics g, String key, float alpha) {
		// Skips captions that are nearly transparent.
		if (alpha <= 0.01f) return;
		Font font = Minecraft.getInstance().font;
		MutableComponent label = InteractionClient.text(key)
				.withStyle(s -> s.withFont(LovsPlayer.id("misa_pencil")));
		// Scales relative to a 480×270 screen, kept within 0.8–1.05, then shrinks further if
		// needed to fit width − 24.
		float scale = Math.max(0.8f, Math.min(1.05f, Math.min(g.guiWidth() / 480.0f, g.guiHeight() / 270.0f)));
		scale = Math.min(scale, (g.guiWidth() - 24.0f) / Math.max(1, font.width(label)));
		// The baseline is the higher of 80% of the height and 78 pixels above the bottom.
		float bottom = Math.min(g.guiHeight() * 0.80f, Math.max(0, g.guiHeight() - 72) - 6);
		g.pose().pushPose();
		g.pose().translate((g.guiWidth() - font.width(label) * scale) / 2.0f, bottom - 20.0f * scale, 0.0f);
		g.pose().scale(scale, scale, 1.0f);
		// Puts the clamped alpha into the top byte and draws with a shadow.
		g.drawString(font, label, 0, 0,
				(Math.round(Math.clamp(alpha, 0.0f, 1.0f) * 255.0f) << 24) | 0xFFE0EB, true);
		g.pose().popPose();
	}

	private SleepUi() {}
}
