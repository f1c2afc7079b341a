// Stand-in for Minecraft's Lighting (plain state): only what lovsplayer calls.
package com.mojang.blaze3d.platform;

public final class Lighting {
    /** Name of the last light setup asked for. */
    public static String current = "";

    public static void setupForEntityInInventory() { current = "entity_in_inventory"; }

    public static void setupFor3DItems() { current = "3d_items"; }

    private Lighting() {}
}
