// Stand-in for Minecraft's Sound: only what lovsplayer calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.SampledFloat;

/** One sound file (or event reference) of a sound event, with its playback settings. */
public class Sound {
    public enum Type {
        FILE, SOUND_EVENT
    }

    private final ResourceLocation location;
    private final int weight;
    private final boolean stream;

    public Sound(ResourceLocation location, SampledFloat volume, SampledFloat pitch, int weight, Type type,
                 boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
        this.weight = weight;
        this.stream = stream;
    }

    /** The sound file: sounds/<path>.ogg in the location's namespace. */
    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public int getWeight() { return weight; }
    public boolean shouldStream() { return stream; }
}
