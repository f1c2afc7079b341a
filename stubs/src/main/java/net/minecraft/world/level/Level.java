// Stand-in for Minecraft's Level: only what lovsplayer calls, over plain state (block map, entity list, time).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<?> DIMENSION_REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int UPDATE_ALL = 3;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    /** Chunks (ChunkPos.toLong) the host marked as not loaded; every other chunk counts as loaded. */
    public final Set<Long> unloadedChunks = new HashSet<>();
    private long gameTime, dayTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension; this.dimensionType = dimensionType; this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public MinecraftServer getServer() { return null; }
    public WorldBorder getWorldBorder() { return worldBorder; }

    // time
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    /** Advances game time and (unless the dimension's time is fixed) day time by one tick. */
    public void tickTime() { gameTime++; if (!dimensionType.hasFixedTime()) dayTime++; }
    /**
     * Ignores the dimension's fixed time, which Minecraft uses in place of day time.
     */
    public float getTimeOfDay(float partial) {
        double t = dayTime / 24000.0 - 0.25, d = t - Math.floor(t);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0f;
    }
    /** Sky darkness 0..11 from the sun angle (no weather in the stand-in). */
    public int getSkyDarken() {
        float f = 1.0f - (Mth.cos(getTimeOfDay(1.0f) * ((float) Math.PI * 2f)) * 2.0f + 0.5f);
        return (int) (Mth.clamp(f, 0.0f, 1.0f) * 11.0f);
    }
    public boolean isDay() { return !dimensionType.hasFixedTime() && getSkyDarken() < 4; }

    // height and chunks
    public int getMinBuildHeight() { return dimensionType.minY(); }
    public int getMaxBuildHeight() { return dimensionType.minY() + dimensionType.height(); }
    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    public boolean hasChunk(int x, int z) { return !unloadedChunks.contains(ChunkPos.asLong(x, z)); }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean areEntitiesLoaded(long chunk) { return !unloadedChunks.contains(chunk); }

    // blocks
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    /**
     * Ignores flags, makes no neighbour or client updates, and returns true even when the state
     * was already there, where Minecraft returns false.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        if (state.isAir()) blocks.remove(pos.immutable()); else blocks.put(pos.immutable(), state);
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, UPDATE_ALL); }
    /**
     * Always leaves air, whereas Minecraft leaves the position's fluid as its block, so water
     * stays.
     */
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL); }

    /** Collision shapes (in world coordinates) of the blocks whose shapes meet the box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (BlockPos pos : cells(box)) {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (shape.isEmpty()) continue;
            VoxelShape moved = shape.move(pos.getX(), pos.getY(), pos.getZ());
            if (moved.toAabbs().stream().anyMatch(box::intersects)) out.add(moved);
        }
        return out;
    }
    public boolean noBlockCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }
    /**
     * Checks blocks only; Minecraft also tests entity collision shapes and the world border.
     */
    public boolean noCollision(Entity entity, AABB box) { return noBlockCollision(entity, box); }
    /**
     * The cell range includes a cell that a max edge lands on exactly, which Minecraft's exclusive
     * ceiling bound leaves out.
     */
    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : cells(box)) if (!getFluidState(pos).isEmpty()) return true;
        return false;
    }
    private static Iterable<BlockPos> cells(AABB box) {
        return BlockPos.betweenClosed(
                new BlockPos(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ)),
                new BlockPos(Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ)));
    }

    // entities
    public abstract List<? extends Player> players();
    /** This level's entities: its own list plus its players. */
    public List<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(entities);
        for (Player p : players()) if (!all.contains(p)) all.add(p);
        return all;
    }
    /** Puts the entity in this level's list (and points it at this level). */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }
    public void removeEntity(Entity entity) { entities.remove(entity); }
    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) if (e.getId() == id) return e;
        return null;
    }
    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
}
