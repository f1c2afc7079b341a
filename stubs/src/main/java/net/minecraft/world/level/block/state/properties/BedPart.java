// Stand-in for Minecraft's BedPart: only what lovsplayer calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD("head"), FOOT("foot");

    private final String name;

    BedPart(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
