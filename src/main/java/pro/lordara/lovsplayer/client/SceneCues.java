/*
 * Each client tick, scene sessions whose recipient is within 32 blocks are scanned. Their active
 * text cues become up to four captions, and their active audio cues start a sound keyed by
 * session, loop pass and cue index, so each cue plays once per pass. Any sound whose key was not
 * active this tick is stopped. The GUI render handler draws the captions collected by the last
 * tick. The static maps are shared between these two handlers.
 */
package pro.lordara.lovsplayer.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import pro.lordara.lovsplayer.Actions;
import pro.lordara.lovsplayer.LovsPlayer;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.FeaturedAnimations;

/** Bundled audio cues and action-specific subtitles. */
@EventBusSubscriber(modid = "lovsplayer", value = Dist.CLIENT)
public final class SceneCues {
    /**
     * Keyed by session id, loop pass and cue index; an entry lives exactly as long as its cue
     * stays active.
     */
    private static final Map<String, SoundInstance> VOICES = new HashMap<>();
    private record Caption(Clip.Cue cue, Component text) {}
    private static final List<Caption> CAPTIONS = new ArrayList<>();

    /**
     * For featured animation index 1, two exact cue texts are swapped for translation keys; any
     * other text is shown literally.
     */
    public static Component caption(int action, Clip.Cue cue) {
        if (FeaturedAnimations.index(action) == 1) {
            if (cue.text.equals("давай посмотрим на звезды")) return InteractionClient.text("caption.stars.invite");
            if (cue.text.equals("ты красивее любой звезды~")) return InteractionClient.text("caption.stars.compliment");
        }
        return Component.literal(cue.text);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Every voice whose key is not added here during this tick gets stopped by the removeIf
        // below.
        HashSet<String> active = new HashSet<>();
        // Cleared first, so captions disappear as soon as a session ends or leaves range.
        CAPTIONS.clear();
        if (mc.player != null && mc.level != null) {
            for (SessionState state : InteractionClient.SESSIONS.values()) {
                if (!Actions.scene(state.action) || Actions.dynamic(state.action)) continue;
                Player receiver = mc.level.getPlayerByUUID(state.recipient().id);
                // 1024 is 32 squared, so the distance limit is 32 blocks.
                if (receiver == null || receiver.distanceToSqr(mc.player) > 1024.0) continue;
                // Cues are evaluated 12 units behind the session clock.
                double time = state.time(mc.level.getGameTime(), 0.0F) - 12.0;
                Clip clip = Clip.get(state.action, false);
                int index = 0;
                for (Clip.Cue cue : clip.cues) {
                    // The index counts every cue, including inactive and text ones, so a cue's key
                    // stays the same across ticks. The pass number makes each loop pass start a
                    // new sound.
                    String id = state.id + ":" + (state.loop == null ? 0 : state.loop.pass) + ":" + index++;
                    if (!cue.active(time)) continue;
                    if (cue.kind.equals("text")) {
                        if (CAPTIONS.size() < 4) CAPTIONS.add(new Caption(cue, caption(state.action, cue)));
                        continue;
                    }
                    // Pause and wait states leave the key out of the active set, so the voice is
                    // stopped. After resuming, a new sound starts at the offset for the current
                    // time.
                    if (state.paused || state.waitingForJoin || state.joining() || state.loopHeld() || mc.isPaused()) continue;
                    active.add(id);
                    if (!VOICES.containsKey(id)) {
                        // The start offset adds the time elapsed since the cue began. Example: cue
                        // tick 100, time 130 and offset 0 give 30 ticks, which is 1.5 seconds into
                        // the file.
                        SoundInstance sound = new BundledSound(cue.source, cue.volume, cue.offset + time - cue.tick);
                        VOICES.put(id, sound);
                        mc.getSoundManager().play(sound);
                    }
                }
            }
        }
        // Stop every voice whose cue is no longer playing
        VOICES.entrySet().removeIf(entry -> {
            if (active.contains(entry.getKey())) return false;
            mc.getSoundManager().stop(entry.getValue());
            return true;
        });
    }

    @SubscribeEvent
    public static void captions(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Captions are hidden when the GUI is hidden or any screen is open.
        if (mc.options.hideGui || mc.screen != null) return;
        GuiGraphics g = event.getGuiGraphics();
        int row = 0;
        for (Caption caption : CAPTIONS) {
            Clip.Cue cue = caption.cue();
            List<FormattedCharSequence> lines = mc.font.split(caption.text(), Math.min(360, g.guiWidth() - 30));
            // The wanted y is a screenY percentage of the height plus the rows already drawn,
            // clamped so the block ends 85 above the bottom. Example: height 240 and screenY 80
            // give 192; two lines cap y at 240 - 85 - 20 = 135.
            int y = Math.min(g.guiHeight() - 85 - lines.size() * 10, g.guiHeight() * cue.screenY / 100 + row);
            for (FormattedCharSequence line : lines) {
                int w = mc.font.width(line);
                // The background box extends 4 pixels past the text on each side and 2 above it.
                g.fill((g.guiWidth() - w) / 2 - 4, y - 2, (g.guiWidth() + w) / 2 + 4, y + 10, 0xb020192b);
                g.drawString(mc.font, line, (g.guiWidth() - w) / 2, y, 0xff000000 | cue.color);
                y += 10;
            }
            // Each caption advances by 10 per line plus a 3-pixel gap.
            row += lines.size() * 10 + 3;
        }
    }

    /**
     * Relative with no attenuation, so it plays at the given volume regardless of where the
     * listener is.
     */
    private static final class BundledSound extends AbstractSoundInstance {
        private final String asset;
        private final double offset;

        BundledSound(String asset, float gain, double offset) {
            super(LovsPlayer.id("media/" + asset), SoundSource.RECORDS, SoundInstance.createUnseededRandom());
            this.asset = asset;
            // A negative offset means the cue has not reached its start, so it is clamped to 0.
            this.offset = Math.max(0.0, offset);
            volume = gain;
            relative = true;
            attenuation = Attenuation.NONE;
        }

        /**
         * Builds a one-entry event from this instance's own location instead of relying on a
         * registered event.
         */
        public WeighedSoundEvents resolve(SoundManager manager) {
            sound = new Sound(location, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F),
                    1, Sound.Type.FILE, true, false, 16);
            WeighedSoundEvents events = new WeighedSoundEvents(location, null);
            events.addSound(sound);
            return events;
        }

        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean loop) {
            // Runs off the calling thread; an IOException reaches the sound engine as a
            // CompletionException.
            return CompletableFuture.supplyAsync(() -> {
                AudioStream stream = null;
                try {
                    InputStream input = SceneCues.class.getResourceAsStream("/assets/lovsplayer/media/" + asset);
                    if (input == null) throw new IOException("Missing bundled scene audio: " + asset);
                    stream = new Mp3AudioStream(input);
                    // Skip ahead to the cue's offset (in ticks)
                    long skip = (long) (offset / 20.0 * stream.getFormat().getFrameRate())
                            * stream.getFormat().getFrameSize();
                    // Reads at most 64 KiB at a time, and an empty read ends the skip at end of
                    // stream.
                    while (skip > 0) {
                        ByteBuffer data = stream.read((int) Math.min(skip, 65_536L));
                        if (!data.hasRemaining()) break;
                        skip -= data.remaining();
                    }
                    return stream;
                } catch (IOException ex) {
                    // Closes a stream that was opened before the failure so it is not leaked.
                    if (stream != null) try { stream.close(); } catch (IOException ignored) {}
                    throw new CompletionException(ex);
                }
            });
        }
    }

    private SceneCues() {}
}
