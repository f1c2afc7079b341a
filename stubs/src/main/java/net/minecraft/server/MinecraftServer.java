// Stand-in for Minecraft's MinecraftServer: only what lovsplayer calls, plus what the host needs (levels, players, ticks).
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class MinecraftServer {
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {};
    /** The profile of the integrated server's owner (null on a dedicated server). */
    private GameProfile singleplayerProfile;
    public int tickCount;

    /** A dedicated or an integrated server with an overworld, a nether and an end. */
    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
        addLevel(Level.OVERWORLD, DimensionType.OVERWORLD);
        addLevel(Level.NETHER, DimensionType.NETHER);
        addLevel(Level.END, DimensionType.END);
    }

    public ServerLevel addLevel(ResourceKey<Level> key, DimensionType type) {
        ServerLevel level = new ServerLevel(this, key, type);
        levels.put(key, level);
        return level;
    }

    public boolean isDedicatedServer() { return dedicated; }
    public boolean isSingleplayer() { return singleplayerProfile != null; }
    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }
    public void setSingleplayerProfile(GameProfile profile) { singleplayerProfile = profile; }
    public HolderLookup.Provider registryAccess() { return registries; }

    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    public int getTickCount() { return tickCount; }
    /** One tick of the game: the counter, each level (time, sleep, entities) and each player. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick();
        for (var player : new ArrayList<>(playerList.getPlayers())) player.tick();
    }

    public void halt(boolean wait) {}
}
