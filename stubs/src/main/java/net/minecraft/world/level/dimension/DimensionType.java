// Stand-in for Minecraft's DimensionType: only what lovsplayer calls and the host sets.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasFixedTime, boolean hasSkyLight, int minY, int height, boolean bedWorks, boolean respawnAnchorWorks) {
    public static final DimensionType OVERWORLD = new DimensionType(false, true, -64, 384, true, false);
    public static final DimensionType NETHER = new DimensionType(true, false, 0, 256, false, true);
    public static final DimensionType END = new DimensionType(true, false, 0, 256, false, false);
}
