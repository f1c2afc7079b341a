/*
 * Finds a usable bed for two players and builds the scene frame around it. The player's respawn
 * bed is tried first, and after that every bed foot in a 7-block cube, nearest first. A bed is
 * accepted only if both halves are present and unoccupied, it is not reserved, and the space above
 * it is free of blocks and other living entities. It also needs two standable exit cells far
 * enough apart for both bodies. local and world convert positions between world space and the bed
 * origin's yaw-rotated frame.
 */
package pro.lordara.lovsplayer.sleep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import pro.lordara.lovsplayer.InteractionServer;
import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.BedSceneOrigin;

/** Live bed, cardinal exits, and a validated collision-safe room around it. */
public record SleepBed(BlockPos foot, BedSceneOrigin origin, Vec3 npcExit, Vec3 playerExit) {
    /**
     * Half-size of the block cube searched around the player.
     */
    public static final int RANGE = 3;
    public static final int PARTNER_RANGE = 6;

    /** Both live positions must be within range of the bed foot. */
    public static boolean inRange(Vec3 player, Vec3 partner, BlockPos foot) {
        Vec3 center = Vec3.atCenterOf(foot);
        // 9 is a squared distance, so both players must be within 3 blocks of the foot's centre.
        return player.distanceToSqr(center) <= 9 && partner.distanceToSqr(center) <= 9;
    }

    public static SleepBed find(ServerPlayer player, ServerPlayer partner) {
        ServerLevel level = player.serverLevel();
        // The respawn bed wins whenever it validates and both players are in range, even if
        // another bed is closer.
        if (player.getRespawnDimension().equals(level.dimension()) && player.getRespawnPosition() != null) {
            SleepBed selected = at(level, player.getRespawnPosition(), player, partner);
            if (selected != null && inRange(player.position(), partner.position(), selected.foot())) return selected;
        }
        ArrayList<BlockPos> feet = new ArrayList<>();
        BlockPos center = player.blockPosition();
        // Cells in unloaded chunks are skipped, so the search never reads them.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-RANGE, -RANGE, -RANGE), center.offset(RANGE, RANGE, RANGE))) {
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // The position is made immutable because betweenClosed reuses one mutable position for
            // the whole loop.
            if (state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.FOOT) feet.add(pos.immutable());
        }
        feet.sort(Comparator.comparingDouble(pos -> Vec3.atCenterOf(pos).distanceToSqr(player.position())));
        for (BlockPos pos : feet) {
            if (!inRange(player.position(), partner.position(), pos)) continue;
            SleepBed selected = at(level, pos, player, partner);
            if (selected != null) return selected;
        }
        return null;
    }

    public static SleepBed at(ServerLevel level, BlockPos position, ServerPlayer player, ServerPlayer partner) {
        if (!level.hasChunkAt(position)) return null;
        BlockState state = level.getBlockState(position);
        if (!(state.getBlock() instanceof BedBlock)) return null;
        Direction side = state.getValue(BedBlock.FACING);
        // Resolve a head block back to the foot.
        BlockPos foot = state.getValue(BedBlock.PART) == BedPart.HEAD ? position.relative(side.getOpposite()) : position;
        // Validation always runs on the resolved foot, so clicking the head or the foot gives the
        // same result.
        if (!present(level, foot) || InteractionServer.sleepReserved(level, foot)) return null;
        BedSceneOrigin origin = BedSceneOrigin.at(level, foot);
        if (origin == null) return null;
        BlockPos head = foot.relative(side);
        // The room covers both bed blocks, from just above the origin's height up to at least 1.9
        // blocks or the partner's height, whichever is taller.
        AABB room = new AABB(Math.min(foot.getX(), head.getX()), origin.y() + 0.015,
                Math.min(foot.getZ(), head.getZ()), Math.max(foot.getX(), head.getX()) + 1,
                origin.y() + Math.max(1.9, partner.getBbHeight()), Math.max(foot.getZ(), head.getZ()) + 1);
        if (!level.getWorldBorder().isWithinBounds(foot) || !level.noBlockCollision(null, room) ||
                !level.getEntitiesOfClass(LivingEntity.class, room, e -> e != player && e != partner && e.isAlive()).isEmpty()) return null;
        List<Vec3> exits = accessPoints(level, foot, player, partner);
        // Takes the first exit for which a partner exit far enough away exists; exits come in
        // accessPoints order.
        for (Vec3 exit : exits) {
            Vec3 other = otherExit(exits, exit, player, partner);
            if (other != null) return new SleepBed(foot, origin, exit, other);
        }
        return null;
    }

    /** Standable cells around the bed, closest in height to the foot first. */
    public static List<Vec3> accessPoints(ServerLevel level, BlockPos foot, ServerPlayer player, ServerPlayer partner) {
        if (!present(level, foot)) return List.of();
        Direction side = level.getBlockState(foot).getValue(BedBlock.FACING), opposite = side.getOpposite();
        BlockPos head = foot.relative(side);
        // Left is the clockwise side and right the counter-clockwise side of the facing.
        Direction left = side.getClockWise(), right = side.getCounterClockWise();
        ArrayList<Vec3> points = new ArrayList<>();
        // Six candidates: both sides of the foot, the cell past the foot end, the cell past the
        // head end, and both sides of the head.
        for (BlockPos cell : new BlockPos[]{foot.relative(left), foot.relative(right), foot.relative(opposite),
                head.relative(side), head.relative(left), head.relative(right)}) {
            // The test body is at least 0.65 wide and 1.85 tall, growing to fit the larger player.
            Vec3 point = floor(level, cell, Math.max(0.65, Math.max(partner.getBbWidth(), player.getBbWidth())),
                    Math.max(1.85, Math.max(partner.getBbHeight(), player.getBbHeight())), player, partner);
            if (point != null) points.add(point);
        }
        // The sort is stable, so cells at equal height keep the candidate order above.
        points.sort(Comparator.comparingDouble((Vec3 candidate) -> Math.abs(candidate.y - foot.getY())));
        return points;
    }

    public static Vec3 otherExit(List<Vec3> points, Vec3 first, ServerPlayer player, ServerPlayer partner) {
        // Half the sum of both widths plus a 0.06 margin. Two widths of 0.6 need 0.66 of
        // horizontal distance.
        double separation = (partner.getBbWidth() + player.getBbWidth()) * 0.5 + 0.06;
        return points.stream().filter(candidate -> Math.hypot(candidate.x - first.x, candidate.z - first.z) >= separation).findFirst().orElse(null);
    }

    public static boolean present(ServerLevel level, BlockPos position) {
        if (!level.hasChunkAt(position)) return false;
        BlockState foot = level.getBlockState(position);
        if (!(foot.getBlock() instanceof BedBlock) || foot.getValue(BedBlock.PART) != BedPart.FOOT ||
                foot.getValue(BedBlock.OCCUPIED)) return false;
        BlockPos head = position.relative(foot.getValue(BedBlock.FACING));
        if (!level.hasChunkAt(head)) return false;
        BlockState blockHead = level.getBlockState(head);
        return blockHead.getBlock() == foot.getBlock() && blockHead.getValue(BedBlock.PART) == BedPart.HEAD &&
                blockHead.getValue(BedBlock.FACING) == foot.getValue(BedBlock.FACING) && !blockHead.getValue(BedBlock.OCCUPIED);
    }

    public static Vec3 floor(ServerLevel level, BlockPos cell, double width, double height, LivingEntity... ignored) {
        // Tries the cell itself and then one and two blocks down; the first support that passes
        // wins.
        for (int dy = 0; dy >= -2; dy--) {
            BlockPos support = cell.offset(0, dy, 0);
            if (!level.hasChunkAt(support)) continue;
            BlockState state = level.getBlockState(support);
            // Beds and blocks with fluid never count as ground, and neither does a block with no
            // collision shape.
            if (state.getBlock() instanceof BedBlock || !state.getFluidState().isEmpty()) continue;
            VoxelShape shape = state.getCollisionShape(level, support);
            if (shape.isEmpty()) continue;
            // Stands on the top of the collision shape, so a half-height block gives a point half
            // a block up.
            Vec3 point = new Vec3(cell.getX() + 0.5, support.getY() + shape.max(Direction.Axis.Y), cell.getZ() + 0.5);
            // The box starts 0.01 above the point so the ground block itself does not count as a
            // collision.
            AABB body = new AABB(point.x - width / 2, point.y + 0.01, point.z - width / 2,
                    point.x + width / 2, point.y + height, point.z + width / 2);
            if (level.getWorldBorder().isWithinBounds(BlockPos.containing(point)) && level.noBlockCollision(null, body) &&
                    level.getEntitiesOfClass(LivingEntity.class, body, e -> e.isAlive() && Arrays.stream(ignored).noneMatch(person -> person == e)).isEmpty())
                return point;
        }
        return null;
    }

    public Vec3 local(Vec3 value) {
        // Translates by the origin and then rotates by its yaw; world undoes this exactly. At yaw
        // 90, an offset of one block along x becomes z = -1.
        double angle = Math.toRadians(origin.yaw()), cos = Math.cos(angle), sin = Math.sin(angle), dx = value.x - origin.x(), dz = value.z - origin.z();
        return new Vec3(dx * cos + dz * sin, value.y - origin.y(), dz * cos - dx * sin);
    }

    public Vec3 world(ActorMotion motion) {
        double angle = Math.toRadians(origin.yaw()), cos = Math.cos(angle), sin = Math.sin(angle);
        return new Vec3(origin.x() + motion.x * cos - motion.z * sin, origin.y() + motion.y,
                origin.z() + motion.z * cos + motion.x * sin);
    }
}
