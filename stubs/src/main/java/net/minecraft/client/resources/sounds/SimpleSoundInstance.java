// Stand-in for Minecraft's SimpleSoundInstance: only what lovsplayer calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z,
                               boolean relative) {
        // Pitch, delay and position are dropped here, while Minecraft's instance stores them for
        // playback.
        super(location, source, random);
        this.volume = volume;
        this.looping = looping;
        this.attenuation = attenuation;
        this.relative = relative;
    }

    /** A non-positional ambient sound at the listener. */
    public static SimpleSoundInstance forLocalAmbience(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), SoundSource.AMBIENT, volume, pitch, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
    }
}
