/*
 * Client-side handling for the affection part of the local session. It opens AffectionScreen while
 * affection state is present, forwards screen commands to the server, drops sessions whose clock
 * has stalled, plays the kiss sound at cue points and widens first-person FOV during enter and
 * exit. state() is the shared gate: it yields the local session only when that session carries
 * affection data. The static feedback fields remember the session and revision the previous frame
 * saw, so a cue is not replayed after a change.
 */
package pro.lordara.lovsplayer.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import pro.lordara.lovsplayer.LovsPlayer;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.relationships.AffectionCues;
import pro.lordara.lovsplayer.relationships.AffectionPlayback;
import pro.lordara.lovsplayer.sleep.SleepPlayback;

@EventBusSubscriber(modid = "lovsplayer", value = Dist.CLIENT)
public final class AffectionClient {
    /**
     * Frame-to-frame memory for the sound cue; null and -1 mean nothing has been observed, so the
     * next frame only records a baseline.
     */
    private static UUID feedbackSession;
    private static int feedbackRevision = -1;
    private static double previous = -1;

    private AffectionClient() {
    }

    static SessionState state() {
        var s = InteractionClient.local();
        return s == null || s.affection == null ? null : s;
    }

    static void receive(SessionState s) {
        var mc = Minecraft.getInstance();
        // Opens only for a participant (actor lookup by own UUID) and never over another screen;
        // because tick calls this every tick, the screen reopens as soon as any other screen
        // closes while affection is active.
        if (s.affection == null || mc.player == null || s.actor(mc.player.getUUID()) == null
                || mc.screen != null) {
            return;
        }
        mc.setScreen(new AffectionScreen());
    }

    static void command(int operation, int next) {
        var s = state();
        if (s != null) {
            // Operation 0 sends the chosen style index in the serial slot; every other operation
            // sends the current proposalSerial instead.
            int serial = operation == 0 ? next : s.affection.proposalSerial;
            InteractionClient.send(14, s.id, serial, operation, 0.0F, 0.0F);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var s = state();
        if (s == null || mc.level == null) {
            return;
        }
        // The session is dropped locally once its clock is more than 80 game ticks behind the
        // world time.
        if (mc.level.getGameTime() - s.clock > 80) {
            InteractionClient.SESSIONS.remove(s.id);
            return;
        }
        receive(s);
    }

    static double age(float tick) {
        var s = state();
        // Playback age minus a 12-tick lead-in, clamped at 0; e.g. an s.time value of 30.5 gives
        // 18.5.
        return s == null ? 0 : Math.max(0, s.time(Minecraft.getInstance().level.getGameTime(), tick) - 12.0);
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        var mc = Minecraft.getInstance();
        var s = state();
        // Only style 2 has a sound cue; for any other state the memory is reset so a later kiss
        // starts from a fresh baseline.
        if (s == null || s.affection.style != 2) {
            feedbackSession = null;
            feedbackRevision = -1;
            previous = -1;
            return;
        }
        // While paused, previous is left untouched so no span of time is skipped or replayed.
        if (mc.isPaused()) {
            return;
        }
        double age = age(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // On a new session or revision only the baseline is stored, so a cue already passed when
        // the update arrives does not fire.
        if (!s.id.equals(feedbackSession) || s.affection.revision != feedbackRevision) {
            feedbackSession = s.id;
            feedbackRevision = s.affection.revision;
            previous = age;
            return;
        }
        // Plays when AffectionCues.crossed reports a cue between the last frame's age and this
        // one; previous is advanced afterwards so the same span is never checked twice.
        if (AffectionCues.crossed(s.affection.phase, previous, age)) {
            SoundEvent sound = SoundEvent.createVariableRangeEvent(
                    LovsPlayer.id("together.kiss"));
            mc.getSoundManager().play(SimpleSoundInstance.forLocalAmbience(sound, 1.0f, 0.26f));
        }
        previous = age;
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        var mc = Minecraft.getInstance();
        var s = InteractionClient.local();
        // && binds tighter than ||, so this returns when there is no session, when it has neither
        // sleep nor affection, or when the camera is not first person.
        if (s == null || s.sleep == null && s.affection == null
                || !mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        double age = Math.max(0, s.time(mc.level.getGameTime(),
                (float) event.getPartialTick()) - 12.0);
        // Full weight applies outside the enter and exit phases.
        double weight = 1;
        boolean enter = s.sleep != null ? s.sleep.phase == SleepPlayback.Phase.ENTER
                : s.affection.phase == AffectionPlayback.Phase.ENTER;
        boolean exit = s.sleep != null ? s.sleep.phase == SleepPlayback.Phase.EXIT
                : s.affection.phase == AffectionPlayback.Phase.EXIT;
        if (enter) {
            // Ramps the weight from age 0 up to age 24 as playback enters.
            weight = Clip.smooth(age / 24.0);
        }
        if (exit) {
            // Exit mirrors the ramp against an end of 120 ticks for sleep or 100 for affection;
            // e.g. affection at age 88 gives smooth(0.5).
            weight = Clip.smooth(((s.sleep != null ? 120 : 100) - age) / 24.0);
        }
        // Moves FOV toward at least 82 by the weight; an FOV already at or above 82 is unchanged,
        // while 70 at weight 0.5 becomes 76.
        event.setFOV(event.getFOV() + (Math.max(82.0, event.getFOV()) - event.getFOV()) * weight);
    }
}
