// Stand-in for Minecraft's SoundBufferLibrary: only what lovsplayer calls.
package net.minecraft.client.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

/** Opens sound files; the stand-in has no decoder for .ogg files, so their streams fail. */
public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(ResourceLocation path, boolean looping) {
        return CompletableFuture.failedFuture(new java.io.FileNotFoundException(path.toString()));
    }
}
