// Stand-in for Minecraft's Block (a name, a shape, collision and fluid): only what lovsplayer and the host use.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final String name;
    private final VoxelShape shape;
    private final boolean hasCollision;
    private final Fluid fluid;
    private BlockState defaultState;

    /** shape in block-local coordinates (0..1); fluid is the fluid the block holds (Fluids.EMPTY for none). */
    public Block(String name, VoxelShape shape, boolean hasCollision, Fluid fluid) {
        this.name = name; this.shape = shape; this.hasCollision = hasCollision; this.fluid = fluid;
        this.defaultState = new BlockState(this, Map.of());
    }
    public Block(String name) { this(name, Shapes.block(), true, Fluids.EMPTY); }

    protected final void registerDefaultState(Map<Property<?>, Comparable<?>> values) {
        defaultState = new BlockState(this, new LinkedHashMap<>(values));
    }

    public final BlockState defaultBlockState() { return defaultState; }
    /**
     * Air is worked out here from an empty shape, no collision and no fluid, while Minecraft marks
     * air through a block property.
     */
    public boolean isAir() { return shape.isEmpty() && !hasCollision && fluid == Fluids.EMPTY; }
    public boolean hasCollision() { return hasCollision; }
    /**
     * Gives the shape set at construction and ignores state, level and pos.
     */
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) { return shape; }
    public FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }
    /**
     * Gives minecraft:name alone, while Minecraft wraps the id as Block{...}; BlockState adds that
     * wrapper here.
     */
    @Override public String toString() { return "minecraft:" + name; }
}
