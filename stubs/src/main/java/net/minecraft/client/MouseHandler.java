// Stand-in for Minecraft's MouseHandler: only what lovsplayer calls.
package net.minecraft.client;

/** The cursor position in window pixels, set by the host. */
public class MouseHandler {
    public double xpos, ypos;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
}
