// Stand-in for Minecraft's TextureManager (textures by id): only what lovsplayer calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    public final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /**
     * An unknown id gives null here, where Minecraft loads and registers the texture.
     */
    public AbstractTexture getTexture(ResourceLocation location) { return byPath.get(location); }

}
