// Stand-in for Minecraft's Lighting: only what lovsplayer calls.
package com.mojang.blaze3d.platform;

public final class Lighting {

    public static void setupForEntityInInventory() {}

    public static void setupFor3DItems() {}

    private Lighting() {}
}
