// Stand-in for Minecraft's HorizontalDirectionalBlock: only what lovsplayer calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class HorizontalDirectionalBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Collision and fluid are fixed here rather than taken from block properties.
     */
    protected HorizontalDirectionalBlock(String name, VoxelShape shape) { super(name, shape, true, Fluids.EMPTY); }
}
