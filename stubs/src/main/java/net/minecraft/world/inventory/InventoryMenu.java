// Stand-in for Minecraft's InventoryMenu: only what lovsplayer compares (the player's own inventory menu).
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}
