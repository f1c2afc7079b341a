// Stand-in for Minecraft's GameType: only what lovsplayer and the host use.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

}
