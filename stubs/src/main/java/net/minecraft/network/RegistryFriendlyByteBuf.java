// Stand-in for Minecraft's RegistryFriendlyByteBuf: only what lovsplayer calls.
package net.minecraft.network;

/** The play-phase buffer; the stand-in has no registries, so it adds nothing to FriendlyByteBuf. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {}
}
