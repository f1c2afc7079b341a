// Stand-in for Minecraft's DefaultPlayerSkin: only what lovsplayer calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final ResourceLocation DEFAULT = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    public static ResourceLocation getDefaultTexture() { return DEFAULT; }

    private DefaultPlayerSkin() {}
}
