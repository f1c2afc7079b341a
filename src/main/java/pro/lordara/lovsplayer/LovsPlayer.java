/*
 * Mod entry point. It defines the mod id, builds resource locations under it, and on construction
 * registers networking on the mod bus and prepares the animation catalog.
 */
package pro.lordara.lovsplayer;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(LovsPlayer.ID)
public final class LovsPlayer {
    public static final String ID = "lovsplayer";

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }

    public LovsPlayer(IEventBus bus) {
        bus.addListener(Network::register);
        AnimationCatalog.prepare();
    }
}
