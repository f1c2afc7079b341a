// Stand-in for Minecraft's ResourceManager: only what lovsplayer calls, plus a plain map-backed manager for the host.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    /** Resources under the folder (e.g. "textures/skins") whose ids pass the filter. */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

}
