// Stand-in for Minecraft's MouseHandler: only what lovsplayer calls.
package net.minecraft.client;

/** The cursor position in window pixels, set by the host. */
public class MouseHandler {
    public double xpos, ypos;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    /** The cursor movement gathered since the last turn (the host adds to it). */
    public double accumulatedDX, accumulatedDY;

    /** Turns the local player by the gathered movement (the game's factor at the default sensitivity is 1) and clears it. */
    public void turnPlayer() {
        double dx = accumulatedDX, dy = accumulatedDY;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.turn(dx, dy);
    }
}
