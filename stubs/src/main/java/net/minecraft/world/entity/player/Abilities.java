// Stand-in for Minecraft's Abilities: only what lovsplayer calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
