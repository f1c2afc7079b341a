// Stand-in for Minecraft's Gui (the HUD): only what lovsplayer calls.
package net.minecraft.client.gui;

/** Heights taken by the status bars left and right of the hotbar; plain fields set by the host each frame (vanilla starts each frame at 39). */
public class Gui {
    public int leftHeight ;
    public int rightHeight ;
}
