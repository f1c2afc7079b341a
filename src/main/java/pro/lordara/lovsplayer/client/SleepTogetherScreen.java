/*
 * A full-screen overlay that doesn't pause the game and drives a sleep session. It draws three top
 * panels (a hold-to-sleep panel, the screen title and a listen toggle), a hint, the eyelids and,
 * while resting, a style prompt. Mouse presses set the pet, sleep and listen flags, and `send`
 * pushes them as a mask through `SleepTogetherClient.input`. Releasing the button, losing focus or
 * leaving REST/ENTER clears pet and sleep, so those last only while the button is held. Closing
 * clears all flags and ends the session.
 */
package pro.lordara.lovsplayer.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.sleep.SleepPlayback;
import pro.lordara.lovsplayer.sleep.SleepTogetherAnimation;

/** Overlay with the sleep, title and listen bars and a clickable style prompt. */
public final class SleepTogetherScreen extends Screen {
	/**
	 * Bits 1, 2 and 4 of the mask sent by `send`.
	 */
	private boolean pet, sleep, listen;

	SleepTogetherScreen() {
		super(InteractionClient.text("sleep.title"));
	}

	/**
	 * Three equal columns starting at `x`, each `gap` apart and sharing one row of `height`
	 * pixels.
	 */
	public record Bar(int x, int y, int column, int gap, int height) {
		public int left(int i) {
			return x + i * (column + gap);
		}

		/**
		 * Returns column 0–2, or −1 outside the row or in a gap. With x 10, column 100 and gap 8,
		 * column 1 starts at 118, so mx 112 gives −1.
		 */
		public int hit(double mx, double my) {
			if (my < y || my >= y + height) return -1;
			for (int i = 0; i < 3; i++) {
				if (mx >= left(i) && mx < left(i) + column) return i;
			}
			return -1;
		}
	}

	/**
	 * Column width is at most 168, otherwise a third of (width − 40); the bar is centred with its
	 * two 8-pixel gaps. Width 400 gives column 120 and x = (400 − 360 − 16) / 2 = 12.
	 */
	public static Bar layout(int width) {
		int column = Math.min(168, (width - 40) / 3);
		return new Bar((width - column * 3 - 16) / 2, 8, column, 8, 28);
	}

	private void send() {
		SleepTogetherClient.input((pet ? 1 : 0) | (sleep ? 2 : 0) | (listen ? 4 : 0));
	}

	@Override
	public void tick() {
		// The screen closes itself once no session is held.
		if (!SleepTogetherClient.held()) {
			minecraft.setScreen(null);
			return;
		}
		if (!minecraft.isWindowActive() && (pet || sleep)) {
			sleep = false;
			pet = false;
			send();
		}
		if (!SleepTogetherClient.phase.equals("REST")
				&& !SleepTogetherClient.phase.equals("ENTER") && (pet || sleep)) {
			sleep = false;
			pet = false;
			send();
		}
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		// Clicks other than the left button are consumed and do nothing.
		if (button != 0) return true;
		Bar bar = layout(width);
		int hit = bar.hit(x, y);
		SessionState session = SleepTogetherClient.state();
		// The style prompt responds only in REST while this player's `closed` is 0, inside the
		// 22-pixel band at height − 54 and the centred box width. Holds are cleared first. With no
		// proposal, the next style (style + 1) % 3 is sent, cycling 0, 1, 2. With a proposal from
		// the other player, the left half sends 1 and the right half sends 2; the proposer's own
		// clicks send nothing.
		if (session != null && SleepTogetherClient.closed == 0 && session.sleep.phase == SleepPlayback.Phase.REST
				&& y >= height - 54 && y < height - 32
				&& Math.abs(x - width / 2.0) < Math.min(290, width - 24) / 2.0) {
			SleepPlayback p = session.sleep;
			sleep = false;
			pet = false;
			send();
			if (p.proposed < 0) {
				InteractionClient.send(15, session.id, (p.style + 1) % 3, 0, 0f, 0f);
			} else if (!minecraft.player.getUUID().equals(p.proposer)) {
				InteractionClient.send(15, session.id, p.proposalSerial, x < width / 2.0 ? 1 : 2, 0f, 0f);
			}
			return true;
		}
		// Outside REST, only clicks on columns 0 or 1 during ENTER continue.
		if (!SleepTogetherClient.phase.equals("REST")
				&& (!SleepTogetherClient.phase.equals("ENTER") || hit != 0 && hit != 1)) return true;
		// Columns 0 and 1 start the sleep hold, but only at night. Column 2 toggles listen and
		// drops the holds. A click anywhere else sets pet, but only for the initiator.
		if (hit == 0 || hit == 1) {
			if (session == null || !session.sleep.night) return true;
			sleep = true;
			pet = false;
		} else if (hit == 2) {
			listen = !listen;
			sleep = false;
			pet = false;
		} else {
			pet = SleepTogetherClient.initiator();
			sleep = false;
		}
		send();
		return true;
	}

	@Override
	public boolean mouseReleased(double x, double y, int button) {
		if (button == 0) {
			sleep = false;
			pet = false;
			send();
		}
		return true;
	}

	@Override
	public void onClose() {
		listen = false;
		sleep = false;
		pet = false;
		send();
		SleepTogetherClient.end();
	}

	@Override
	public void removed() {
		// Whenever the screen goes away, an empty mask is sent; the flag fields keep their values.
		SleepTogetherClient.input(0);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Left empty so the world stays visible with no dimmed backdrop.
	 */
	@Override
	public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float partial) {
		if (!SleepTogetherClient.held()) return;
		String phase = SleepTogetherClient.phase;
		boolean rest = phase.equals("REST");
		g.pose().pushPose();
		// Pushed forward to draw above other content; the pose is always popped in `finally`, even
		// if drawing throws.
		g.pose().translate(0.0f, 0.0f, 1100.0f);
		try {
			if (!phase.equals("SLEEP")) {
				Bar bar = layout(width);
				// The hint key follows the phase; REST in daytime shows `not_night` instead. It
				// wraps to width − 32 and shows at most two lines.
				MutableComponent hint = InteractionClient.text("sleep." + (rest
						? SleepTogetherClient.initiator() ? "pet_hint" : "rest_hint"
						: phase.equals("WAKE") ? "waking" : phase.equals("EXIT") ? "getting_up" : "settling"));
				if (rest && !SleepTogetherClient.state().sleep.night) {
					hint = InteractionClient.text("sleep.not_night");
				}
				int hintY = bar.y() + bar.height() + 7;
				for (FormattedCharSequence row : font.split(hint, width - 32).stream().limit(2).toList()) {
					g.drawCenteredString(font, row, width / 2, hintY, 0xFFDED0E1);
					hintY += 10;
				}
				for (int i = 0; i < 3; i++) {
					int x = bar.left(i), y = bar.y();
					boolean hover = rest && bar.hit(mx, my) == i;
					boolean selected = i <= 1 ? sleep : listen;
					// Column 1 is always full brightness. Outside REST the other columns dim to
					// 0.43; in REST they show 0.78, or full when hovered or selected. Hovered or
					// selected columns also get less green and blue. Both columns 0 and 1 count as
					// selected from `sleep`.
					float light = i == 1 ? 1.0f : !rest ? 0.43f : hover || selected ? 1.0f : 0.78f;
					SleepUi.frame(g, x, y, bar.column(), bar.height(), 11, light,
							hover || selected ? 0.82f : light, hover || selected ? 0.92f : light);
					String key = i == 0 ? sleep ? "sleeping_hold" : "hold_sleep" : listen ? "listening" : "listen";
					Component label = i == 1 ? title : InteractionClient.text("sleep." + key);
					// Shrinks the label to fit the column minus 24 pixels but never enlarges it;
					// `max(1, …)` avoids dividing by zero on an empty label.
					float scale = Math.min(1.0f, (bar.column() - 24.0f) / Math.max(1, font.width(label)));
					g.pose().pushPose();
					g.pose().translate(x + bar.column() / 2.0f,
							y + (bar.height() - font.lineHeight * scale) / 2.0f, 0.0f);
					g.pose().scale(scale, scale, 1.0f);
					g.drawCenteredString(font, label, 0, 0, i == 1 ? 0xFFFFD4E6 : rest ? 0xFFF4DBE7 : 0xFF9E91A4);
					g.pose().popPose();
				}
				// Progress line under the first panel: column 120 with closed 30 gives (92 × 30 /
				// 60) = 46 pixels.
				if (rest && SleepTogetherClient.closed > 0) {
					int w = (int) ((bar.column() - 28) * SleepTogetherClient.closed / 60.0f);
					g.fill(bar.x() + 14, bar.y() + bar.height() - 5, bar.x() + 14 + w,
							bar.y() + bar.height() - 4, 0xFFFFA8CB);
				}
				g.drawCenteredString(font, InteractionClient.text("sleep.leave"), width / 2, height - 12, 0xFFBCABBF);
				// The morning caption shows for age 146–226 and fades in over its first 10 ticks.
				if (phase.equals("WAKE")
						&& SleepTogetherClient.age(partial) >= SleepTogetherAnimation.GREETING
						&& SleepTogetherClient.age(partial) < SleepTogetherAnimation.GREETING_END) {
					SleepUi.caption(g, "sleep.morning", SleepTogetherAnimation.ease(
							(SleepTogetherClient.age(partial) - SleepTogetherAnimation.GREETING) / 10.0));
				}
				if (phase.equals("WAKE")) {
					SleepUi.caption(g, "sleep.kiss", SleepTogetherAnimation.kissCaption(SleepTogetherClient.age(partial)));
				}
			}
			// Eyelids are drawn after the panels so they cover them; in SLEEP the value is 1,
			// which blacks out the screen.
			SleepUi.eyelids(g::fill, width, height, SleepTogetherClient.eyelids(partial));
			SessionState session = SleepTogetherClient.state();
			if (rest && session != null && SleepTogetherClient.closed == 0) {
				SleepPlayback p = session.sleep;
				int w = Math.min(290, width - 24);
				SleepUi.frame(g, (width - w) / 2, height - 54, w, 22, 9, 1, 1, 1);
				// Shows the current style when there is no proposal, otherwise the wait text for
				// the proposer or the confirm text for the other player.
				MutableComponent label = p.proposed < 0
						? InteractionClient.text("sleep.style", InteractionClient.text("sleep.style." + p.style))
						: InteractionClient.text(minecraft.player.getUUID().equals(p.proposer)
						? "sleep.style_wait" : "sleep.style_confirm", InteractionClient.text("sleep.style." + p.proposed));
				float scale = Math.min(1.0f, (w - 20.0f) / Math.max(1, font.width(label)));
				g.pose().pushPose();
				g.pose().translate(width / 2.0f, height - 47, 0.0f);
				g.pose().scale(scale, scale, 1.0f);
				g.drawCenteredString(font, label, 0, 0, 0xFFF6D8E5);
				g.pose().popPose();
			}
			// The waiting line shows in SLEEP or once `closed` reaches 60.
			if (phase.equals("SLEEP") || SleepTogetherClient.closed >= 60) {
				g.drawCenteredString(font, InteractionClient.text("sleep.waiting"), width / 2, height - 30, 0xFFAF94AC);
			}
		} finally {
			g.pose().popPose();
		}
	}
}
