// Stand-in for Minecraft's BlockGetter: only what lovsplayer calls; clip is a plain ray march.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Walks the cells the segment passes (small steps) and returns the nearest face hit in the first cell whose shape it meets. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Samples the segment every 0.05 blocks rather than stepping exactly from cell to cell as
        // Minecraft does, so a cell the segment only grazes at a corner can be skipped.
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        BlockPos last = null;
        // When from equals to, its one cell is still tested, whereas Minecraft returns a miss at
        // once.
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(delta.scale((double) i / steps));
            BlockPos cell = BlockPos.containing(p.x, p.y, p.z);
            if (cell.equals(last)) continue;
            last = cell;
            BlockState state = getBlockState(cell);
            BlockHitResult hit = clipShape(from, to, cell, context.getBlockShape(state, this, cell));
            BlockHitResult fluid = clipShape(from, to, cell, context.getFluidShape(getFluidState(cell), this, cell));
            if (fluid != null && (hit == null || from.distanceToSqr(fluid.getLocation()) < from.distanceToSqr(hit.getLocation()))) hit = fluid;
            if (hit != null) return hit;
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, nearest(d), BlockPos.containing(to.x, to.y, to.z));
    }

    private static BlockHitResult clipShape(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            if (box.contains(from)) return new BlockHitResult(from, nearest(from.subtract(to)), pos, true);
            Optional<Vec3> at = box.clip(from, to);
            if (at.isEmpty()) continue;
            double dist = from.distanceToSqr(at.get());
            if (dist < bestDist) { bestDist = dist; best = new BlockHitResult(at.get(), face(box, at.get()), pos, false); }
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    private static Direction nearest(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) return d.x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return d.y >= 0 ? Direction.UP : Direction.DOWN;
        return d.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
