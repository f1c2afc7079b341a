// Stand-in for Minecraft's ClientLevel: only what lovsplayer calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * The client's copy of a level; its players are the client players the host added as entities.
 * Blocks and loaded chunks are read from the level it mirrors (the host sets mirror), as if the
 * server had sent them.
 */
public class ClientLevel extends Level {
    public Level mirror;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, true);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return mirror != null ? mirror.getBlockState(pos) : super.getBlockState(pos);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return mirror != null ? mirror.hasChunk(x, z) : super.hasChunk(x, z);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return entities.stream().filter(e -> e instanceof AbstractClientPlayer).map(e -> (AbstractClientPlayer) e).toList();
    }
}
