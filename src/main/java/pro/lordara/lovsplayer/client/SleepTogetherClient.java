/*
 * Keeps the client side of a shared sleep session in step with the `SessionState` sent by the
 * server. `receive` copies the phase and this player's `closed` value and opens
 * `SleepTogetherScreen`. `tick` resends the input mask every 4 ticks and drops sessions whose
 * clock is more than 80 ticks old. `frame` plays the kiss and heartbeat sounds. The static fields
 * are shared with the screen, which reads `phase` and `closed` and writes the mask through
 * `input`. `clear` resets everything when the session ends or changes, or the player logs out.
 */
package pro.lordara.lovsplayer.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

import pro.lordara.lovsplayer.LovsPlayer;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.sleep.SleepTogetherAnimation;

/** Plays the shared cinematic from the server's session state and sends the input mask. */
@EventBusSubscriber(modid = "lovsplayer", value = Dist.CLIENT)
public final class SleepTogetherClient {
	/**
	 * Name of the last received phase, or empty when there is no session.
	 */
	static String phase = "";
	/**
	 * This player's entry from `sleep.closed`; the screen treats 60 as full.
	 */
	static int closed;
	private static int input;
	private static long lastSend = -1, lastBeat = -1;
	private static double lastKissAge = -1.0;
	private static UUID active;
	private static SimpleSoundInstance beatSound, kissSound;
	private static final SoundEvent HEART = SoundEvent.createVariableRangeEvent(LovsPlayer.id("together.heartbeat"));
	private static final SoundEvent KISS = SoundEvent.createVariableRangeEvent(LovsPlayer.id("together.kiss"));

	/**
	 * Returns null unless the local session carries sleep playback, so every caller treats a
	 * session without sleep as no session.
	 */
	static SessionState state() {
		SessionState s = InteractionClient.local();
		return s == null || s.sleep == null ? null : s;
	}

	static boolean held() {
		return state() != null;
	}

	static boolean initiator() {
		SessionState s = state();
		LocalPlayer p = Minecraft.getInstance().player;
		return s != null && p != null && s.initiator().id.equals(p.getUUID());
	}

	/**
	 * Session time minus a 12-tick lead, never below zero: time 20.5 gives 8.5, and time 5 gives
	 * 0.
	 */
	static double age(float partial) {
		SessionState s = state();
		return s == null ? 0.0
				: Math.max(0.0, s.time(Minecraft.getInstance().level.getGameTime(), partial) - 12.0);
	}

	/**
	 * Keeps only bits 1 (pet), 2 (sleep) and 4 (listen); the mask is stored even when there is no
	 * session to send it to.
	 */
	static void input(int mask) {
		input = mask & 7;
		SessionState s = state();
		if (s != null) {
			InteractionClient.send(12, s.id, 0, input, 0.0f, 0.0f);
		}
	}

	static void end() {
		input(0);
		InteractionClient.stop();
	}

	static void receive(SessionState s) {
		Minecraft mc = Minecraft.getInstance();
		// Ignores states that have no sleep playback or that don't list this player as an actor.
		if (s.sleep == null || mc.player == null || s.actor(mc.player.getUUID()) == null) return;
		// A different session id drops the old sounds, counters and screen before adopting the new
		// one.
		if (!s.id.equals(active)) {
			clear();
			active = s.id;
		}
		String previous = phase;
		phase = s.sleep.phase.name();
		closed = s.sleep.closed[s.actor(mc.player.getUUID()).slot];
		// On a phase change, the kiss tracker is reset so `frame` seeds it again, and held input
		// is dropped unless the new phase is REST.
		if (!phase.equals(previous)) {
			lastKissAge = -1.0;
			if (!phase.equals("REST")) {
				input = 0;
			}
		}
		// Opens the overlay whenever no other screen is showing.
		if (mc.screen == null) mc.setScreen(new SleepTogetherScreen());
	}

	static void clear() {
		Minecraft mc = Minecraft.getInstance();
		active = null;
		phase = "";
		closed = 0;
		input = 0;
		lastBeat = -1L;
		lastSend = -1L;
		lastKissAge = -1.0;
		if (beatSound != null) {
			mc.getSoundManager().stop(beatSound);
		}
		if (kissSound != null) {
			mc.getSoundManager().stop(kissSound);
		}
		kissSound = null;
		beatSound = null;
		if (mc.screen instanceof SleepTogetherScreen) {
			mc.setScreen(null);
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		SessionState s = state();
		if (s == null) {
			if (active != null) {
				clear();
			}
			return;
		}
		if (mc.level == null || mc.player == null || !mc.player.isAlive()) {
			clear();
			return;
		}
		long now = mc.level.getGameTime();
		// A session whose clock is more than 80 ticks behind game time is removed locally.
		if (now - s.clock > 80) {
			InteractionClient.SESSIONS.remove(s.id);
			clear();
			return;
		}
		receive(s);
		// Sends at most every 4 game ticks. The mask is zeroed when the overlay isn't open or the
		// window has lost focus, so a hold can't stick.
		if (now - lastSend >= 4) {
			lastSend = now;
			if (!(mc.screen instanceof SleepTogetherScreen) || !mc.isWindowActive()) {
				input = 0;
			}
			input(input);
		}
	}

	@SubscribeEvent
	public static void frame(RenderFrameEvent.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		if (!held() || mc.isPaused() || mc.level == null) return;
		double age = age(event.getPartialTick().getGameTimeDeltaPartialTick(false));
		if (phase.equals("WAKE")) {
			// The first WAKE frame seeds the tracker one tick behind, so a kiss tick reached in
			// that frame can still be crossed.
			if (lastKissAge < 0.0) lastKissAge = age - 1.0;
			for (int i = 0; i < 2; i++) {
				if (crossedKiss(lastKissAge, age, i)) {
					kissSound = SimpleSoundInstance.forLocalAmbience(KISS, i == 0 ? 1.0f : 1.08f, 0.26f);
					mc.getSoundManager().play(kissSound);
				}
			}
			lastKissAge = age;
		}
		// One heartbeat per 22-tick bucket of game time, skipped in ENTER and EXIT. Volume is 0.34
		// × 1.25 = 0.425 with the listen bit set, and 0.15 × 1.25 = 0.1875 without it.
		long beat = (long) Math.floor((mc.level.getGameTime()
				+ event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 22.0);
		if (!phase.equals("ENTER") && !phase.equals("EXIT") && beat > lastBeat) {
			lastBeat = beat;
			beatSound = SimpleSoundInstance.forLocalAmbience(HEART, 1.0f,
					((input & 4) != 0 ? 0.34f : 0.15f) * 1.25f);
			mc.getSoundManager().play(beatSound);
		}
	}

	/**
	 * True only in the frame where age first passes the kiss tick, and not once it is 8 or more
	 * ticks late. For a tick of 30, previous 29.6 and now 30.1 fire it; the next frame starts at
	 * 30.1 and doesn't fire again.
	 */
	public static boolean crossedKiss(double previous, double now, int index) {
		int tick = SleepTogetherAnimation.kissTick(index);
		return previous < tick && now >= tick && now - tick < 8.0;
	}

	/**
	 * Returns lid closure, where 1 is shut. In REST, `closed` changes by the ticks since the last
	 * state: it rises while the sleep bit is held and falls three times as fast otherwise. It is
	 * clamped to 0–60 and then eased, so 30 with 6 ticks held gives 36/60. In WAKE the three steps
	 * move 1 → 0.58 → 0.88 → 0, because 0.42 − 0.30 + 0.88 = 1.
	 */
	static float eyelids(float partial) {
		SessionState s = state();
		if (s == null) return 0.0f;
		double t = age(partial);
		double delta = (double) Minecraft.getInstance().level.getGameTime() + partial - s.clock;
		return switch (phase) {
			case "REST" -> SleepTogetherAnimation.ease(Math.clamp(
					closed + ((input & 2) != 0 ? delta : -3.0 * delta), 0.0, 60.0) / 60.0);
			case "SLEEP" -> 1.0f;
			case "WAKE" -> Math.clamp(1.0f - (0.42f * smooth((t - 24.0) / 24.0)
					- 0.30f * smooth((t - 49.0) / 5.0) + 0.88f * smooth((t - 57.0) / 30.0)), 0.0f, 1.0f);
			default -> 0.0f;
		};
	}

	private static float smooth(double t) {
		return Clip.smooth(t);
	}

	/**
	 * Cancels every GUI layer while a sleep session is held, hiding the HUD.
	 */
	@SubscribeEvent
	public static void layers(RenderGuiLayerEvent.Pre event) {
		if (held()) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	private SleepTogetherClient() {
	}
}
