// Stand-in for Minecraft's ResourceManager: only what lovsplayer calls, plus a plain map-backed manager for the host.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    /** Resources under the folder (e.g. "textures/skins") whose ids pass the filter. */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

    /** A manager over a fixed id-to-resource map. */
    static ResourceManager of(Map<ResourceLocation, Resource> resources) {
        return new ResourceManager() {
            @Override public Optional<Resource> getResource(ResourceLocation location) { return Optional.ofNullable(resources.get(location)); }
            @Override public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> out = new TreeMap<>();
                resources.forEach((id, r) -> { if (id.getPath().startsWith(folder + "/") && filter.test(id)) out.put(id, r); });
                return out;
            }
        };
    }
}
