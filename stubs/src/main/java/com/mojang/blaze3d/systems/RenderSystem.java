// Stand-in for Minecraft's RenderSystem (plain state): only what lovsplayer calls.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    public static boolean blend;

    public static void enableBlend() { blend = true; }

    private RenderSystem() {}
}
