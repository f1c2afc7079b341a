// Stand-in for Minecraft's Input: only what lovsplayer calls.
package net.minecraft.client.player;

/** The movement keys' state for one tick. */
public class Input {
    public float leftImpulse, forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;
}
