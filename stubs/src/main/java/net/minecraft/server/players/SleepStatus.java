// Stand-in for Minecraft's SleepStatus (the server's sleep tally): only what lovsplayer's mixins target.
package net.minecraft.server.players;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class SleepStatus {
    private int activePlayers;
    private int sleepingPlayers;

    public boolean areEnoughSleepers(int percent) { return sleepingPlayers >= sleepersNeeded(percent); }

    public boolean areEnoughDeepSleeping(int percent, List<ServerPlayer> players) {
        int deep = (int) players.stream().filter(ServerPlayer::isSleepingLongEnough).count();
        return deep >= sleepersNeeded(percent);
    }

    public int sleepersNeeded(int percent) { return Math.max(1, (int) Math.ceil(activePlayers * percent / 100.0)); }

    public void removeAllSleepers() { sleepingPlayers = 0; }

    public boolean update(List<ServerPlayer> players) {
        int oldActive = activePlayers, oldSleeping = sleepingPlayers;
        activePlayers = 0;
        sleepingPlayers = 0;
        for (ServerPlayer p : players) {
            if (p.isSpectator()) continue;
            ++activePlayers;
            if (p.isSleeping()) ++sleepingPlayers;
        }
        return (oldSleeping > 0 || sleepingPlayers > 0) && (oldActive != activePlayers || oldSleeping != sleepingPlayers);
    }
}
