// Stand-in for Minecraft's DefaultPlayerSkin: only what lovsplayer calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final ResourceLocation DEFAULT = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static ResourceLocation getDefaultTexture() { return DEFAULT; }

    /** The default skin a player without one gets from its UUID: 18 skins, the nine slim ones first. */
    public static PlayerSkin get(UUID id) {
        int index = Math.floorMod(id.hashCode(), 18);
        boolean slim = index < 9;
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("minecraft",
                "textures/entity/player/" + (slim ? "slim/" : "wide/") + NAMES[index % 9] + ".png");
        return new PlayerSkin(texture, null, null, null, slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
    }

    private DefaultPlayerSkin() {}
}
