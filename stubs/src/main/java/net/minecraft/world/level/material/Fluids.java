// Stand-in for Minecraft's Fluids: only what the host uses.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");

    private Fluids() {}
}
