// Stand-in for Minecraft's BedBlock: only what lovsplayer calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Each bed here uses one fixed box, whatever its state, while Minecraft's bed shape depends on its
 * facing and part.
 */
public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    /** A bed's shape: 9/16 of a block high. */
    public BedBlock(String name) {
        super(name, Shapes.box(0, 0, 0, 1, 0.5625, 1));
        Map<Property<?>, Comparable<?>> v = new LinkedHashMap<>();
        v.put(FACING, Direction.NORTH);
        v.put(PART, BedPart.FOOT);
        v.put(OCCUPIED, false);
        registerDefaultState(v);
    }
}
