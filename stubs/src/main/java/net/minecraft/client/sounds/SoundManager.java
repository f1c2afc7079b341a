// Stand-in for Minecraft's SoundManager: only what lovsplayer calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

/**
 * Keeps what it was asked to play (played, in order) and what is still playing. Like the engine it
 * resolves each sound when played and opens the stream of a streamed one (streams).
 */
public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"),
            ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, false, false, 16);

    public final List<SoundInstance> played = new ArrayList<>();
    public final List<SoundInstance> stopped = new ArrayList<>();
    public final Map<SoundInstance, CompletableFuture<AudioStream>> streams = new LinkedHashMap<>();
    /** Registered sound events by location (empty unless the host or a test adds some). */
    public final Map<ResourceLocation, WeighedSoundEvents> events = new HashMap<>();
    public final SoundBufferLibrary buffers = new SoundBufferLibrary();

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return events.get(location);
    }

    public void play(SoundInstance sound) {
        played.add(sound);
        sound.resolve(this);
        Sound picked = sound.getSound();
        if (picked != null && picked.shouldStream()) streams.put(sound, sound.getStream(buffers, picked, sound.isLooping()));
    }

    public boolean isActive(SoundInstance sound) {
        return played.contains(sound) && !stopped.contains(sound);
    }

    /** Stops every sound still playing, as the game does when it leaves a world. */
    public void stop() {
        for (SoundInstance sound : List.copyOf(played)) stop(sound);
    }

    public void stop(SoundInstance sound) {
        if (!isActive(sound)) return;
        stopped.add(sound);
        CompletableFuture<AudioStream> stream = streams.remove(sound);
        if (stream != null) stream.thenAccept(s -> {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        });
    }
}
