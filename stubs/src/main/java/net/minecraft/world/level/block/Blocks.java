// Stand-in for Minecraft's Blocks: only the blocks the host's levels use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block AIR = new Block("air", Shapes.empty(), false, Fluids.EMPTY);
    public static final Block STONE = new Block("stone");
    public static final Block RED_BED = new BedBlock("red_bed");

    private Blocks() {}
}
