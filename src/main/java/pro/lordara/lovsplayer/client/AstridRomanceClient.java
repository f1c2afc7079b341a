/*
 * Plays a kiss sound and draws a kiss caption on the client while the local interaction session is
 * in scene 2 or 7. The frame handler keeps the session id and the last animation age in static
 * fields. It clears them whenever no kiss scene runs, and seeds them on the first frame of a new
 * session so that frame never plays the sound. The sound then plays once, on the frame where the
 * age passes 62. The HUD handler computes the same age on its own and passes it to the caption
 * fade.
 */
package pro.lordara.lovsplayer.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import pro.lordara.lovsplayer.LovsPlayer;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.anim.AstridRomance;
import pro.lordara.lovsplayer.relationships.AffectionAnimations;

@EventBusSubscriber(modid = "lovsplayer", value = Dist.CLIENT)
public final class AstridRomanceClient {

    /**
     * Id of the session whose age is held in previous; null while no kiss scene is active.
     */
    private static UUID session;
    private static double previous = -1.0;

    private AstridRomanceClient() {
    }

    public static boolean kiss(int scene) {
        return scene == 2 || scene == 7;
    }

    public static boolean crossed(double old, double next) {
        // The age must reach 62 from below and land less than 8 past it. For example, 61.5 to 63
        // fires, but 61.5 to 70 does not, because 70 - 62 = 8.
        return old < 62 && next >= 62 && next - 62 < 8;
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        SessionState state = InteractionClient.local();
        if (state == null || !kiss(AstridRomance.scene(state.action))) {
            session = null;
            previous = -1;
            return;
        }
        // While paused, previous is kept, so the next unpaused frame compares against the last
        // frame before the pause.
        if (mc.isPaused()) return;
        // Session time is shifted back by 12, so the threshold of 62 is reached at a session time
        // of 74.
        double age = state.time(mc.level.getGameTime(), event.getPartialTick().getGameTimeDeltaPartialTick(false)) - 12.0;
        // A new session only records its starting age. If it starts already past 62, the sound is
        // skipped.
        if (!state.id.equals(session)) {
            session = state.id;
            previous = age;
            return;
        }
        if (crossed(previous, age)) {
            mc.getSoundManager().play(SimpleSoundInstance.forLocalAmbience(
                    SoundEvent.createVariableRangeEvent(LovsPlayer.id("together.kiss")), 1.0f, 0.26f));
        }
        previous = age;
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        SessionState state = InteractionClient.local();
        if (state == null || mc.options.hideGui || mc.screen != null
                || !kiss(AstridRomance.scene(state.action))) return;
        // Same age formula as frame. The 62 passed to gesture lines the caption up with the sound
        // threshold.
        double age = state.time(mc.level.getGameTime(), event.getPartialTick().getGameTimeDeltaPartialTick(false)) - 12.0;
        SleepUi.caption(event.getGuiGraphics(), "sleep.kiss",
                AffectionAnimations.gesture(age, 62, 65, 72, 84));
    }
}
