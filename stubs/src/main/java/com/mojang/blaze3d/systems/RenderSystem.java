// Stand-in for Minecraft's RenderSystem: only what lovsplayer calls.
package com.mojang.blaze3d.systems;

public final class RenderSystem {

    public static void enableBlend() {}

    private RenderSystem() {}
}
