// Stand-in for Minecraft's MouseHandler: only what lovsplayer calls.
package net.minecraft.client;

/** The cursor position in window pixels and the held buttons, set by the host. */
public class MouseHandler {
    public double xpos, ypos;
    public final boolean[] buttons = new boolean[8];

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
}
