// Stand-in for Minecraft's AbstractSoundInstance: only what lovsplayer calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final ResourceLocation location;
    protected float volume = 1.0F;
    protected boolean looping;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;
    protected RandomSource random;

    /**
     * The source argument is dropped, while Minecraft keeps it for getSource.
     */
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.random = random;
    }

    @Override public ResourceLocation getLocation() { return location; }

    /** Picks the sound from the manager's registered event for the location; an unknown one gets the empty sound. */
    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = manager.getSoundEvent(location);
        sound = events == null ? SoundManager.EMPTY_SOUND : events.getSound(random);
        return events;
    }

    @Override public Sound getSound() { return sound; }
    @Override public boolean isLooping() { return looping; }
}
