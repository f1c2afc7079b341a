/*
 * Finds a bed near a point and derives a scene origin from it: the centre of the bed's foot block,
 * raised to the top of its shape, with the bed's facing as yaw.
 */
package pro.lordara.lovsplayer.anim;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

public record BedSceneOrigin(double x, double y, double z, float yaw) {
    public static BedSceneOrigin nearest(Level level, Vec3 centre) {
        BlockPos base = BlockPos.containing(centre);
        BlockPos best = null;
        // Squared-distance limit, so only foot blocks whose centre lies within 8 blocks qualify;
        // the small excess admits exactly 8.
        double distance = 64.0001;
        // Scans a 17 by 9 by 17 box around the block that contains the centre.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-8, -4, -8), base.offset(8, 4, 8))) {
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.FOOT) continue;
            double d = centre.distanceToSqr(Vec3.atCenterOf(pos));
            // The iterated position is reused, so it must be copied to be kept; strict less-than
            // keeps the first of equally near beds.
            if (d < distance) { distance = d; best = pos.immutable(); }
        }
        if (best == null) return null;
        return at(level, best);
    }

    public static BedSceneOrigin at(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return null;
        // A head half is moved to its foot by stepping opposite the bed's facing.
        if (state.getValue(BedBlock.PART) == BedPart.HEAD) {
            pos = pos.relative(state.getValue(BedBlock.FACING).getOpposite());
        }
        state = level.getBlockState(pos);
        // The neighbour is checked again, since it may not be a bed foot; null means no usable
        // bed.
        if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.FOOT) return null;
        // Y adds the top of the block's shape, so the origin sits on the bed surface instead of
        // the block's floor.
        return new BedSceneOrigin(
                pos.getX() + .5, pos.getY() + state.getShape(level, pos).max(Direction.Axis.Y), pos.getZ() + .5,
                state.getValue(BedBlock.FACING).toYRot());
    }
}
