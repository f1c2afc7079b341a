// Stand-in for NeoForge's VanillaGuiLayers: only what lovsplayer calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

/** Names of the vanilla HUD layers, as RenderGuiLayerEvent reports them. */
public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");

    private VanillaGuiLayers() {
    }
}
