// Stand-in for Minecraft's ServerPlayer: only what lovsplayer calls, plus what the host needs.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    /** The operator permission level (0 = none, 2 = may use cheats, 4 = owner). */
    public int permissionLevel;
    private boolean disconnected;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    /** The player's custom statistics (what resetStat changed). */
    public final Map<Stat<?>, Integer> stats = new HashMap<>();

    /** A player standing at the level's origin; the host moves it and puts it on the server's list. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0f, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public GameType gameMode() { return gameMode; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }

    public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    @Override public void resetStat(Stat<?> stat) { stats.put(stat, 0); }
}
