// Stand-in for Minecraft's ServerLevel: only what lovsplayer calls, plus ticking for the host.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.SleepStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final SleepStatus sleepStatus = new SleepStatus();
    private final DimensionDataStorage dataStorage;
    /** The gamerule playersSleepingPercentage. */
    public int playersSleepingPercentage = 100;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** The server's players whose level is this one. */
    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) out.add(p);
        return out;
    }

    /** One tick: time; when enough players sleep long enough the night is skipped and all wake; other entities tick. */
    public void tick() {
        if (!players().isEmpty() && sleepStatus.areEnoughSleepers(playersSleepingPercentage)
                && sleepStatus.areEnoughDeepSleeping(playersSleepingPercentage, players())) {
            // Minecraft skips to morning only under the doDaylightCycle gamerule and may also end
            // the weather; this stub always skips and leaves the weather untouched.
            long next = getDayTime() + 24000L;
            setDayTime(next - next % 24000L);
            wakeUpAllPlayers();
        }
        tickTime();
        for (Entity e : new ArrayList<>(entities)) if (!e.isRemoved()) e.tick();
        entities.removeIf(Entity::isRemoved);
    }

    public void updateSleepingPlayerList() {
        // Minecraft announces the sleep status to the players when update returns true; here that
        // result is dropped.
        if (!players().isEmpty()) sleepStatus.update(players());
    }

    private void wakeUpAllPlayers() {
        sleepStatus.removeAllSleepers();
        for (ServerPlayer p : players()) if (p.isSleeping()) p.stopSleepInBed(false, false);
    }

}
