// Stand-in for Minecraft's HolderLookup: only what lovsplayer calls.
package net.minecraft.core;

public interface HolderLookup {
    /** Registry access handed to saved-data load/save; the stand-in has no registries to expose. */
    interface Provider {
    }
}
