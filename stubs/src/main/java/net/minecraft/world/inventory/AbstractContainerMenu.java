// Stand-in for Minecraft's AbstractContainerMenu: only what lovsplayer compares (a player's open menu).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
