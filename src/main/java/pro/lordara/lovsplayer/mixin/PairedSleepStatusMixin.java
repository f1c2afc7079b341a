/*
 * Counts paired sleepers as asleep in the server's sleep tally. Both hooks let the vanilla method
 * run unless some listed player is a paired sleeper, and otherwise recount and cancel it with
 * their own result. update passes false to the paired check, while the deep-sleep test passes
 * true.
 */
package pro.lordara.lovsplayer.mixin;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.SleepStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pro.lordara.lovsplayer.InteractionServer;

@Mixin(SleepStatus.class)
public abstract class PairedSleepStatusMixin {
    @Shadow
    private int activePlayers;
    @Shadow
    private int sleepingPlayers;

    @Shadow
    public abstract int sleepersNeeded(int percent);

    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void lovsplayer$count(List<ServerPlayer> players, CallbackInfoReturnable<Boolean> callback) {
        if (players.stream().noneMatch(player -> InteractionServer.pairedSleeper(player, false))) return;
        // The previous counts are kept so the result can report whether anything changed.
        int oldActive = activePlayers, oldSleeping = sleepingPlayers;
        sleepingPlayers = 0;
        activePlayers = 0;
        for (ServerPlayer player : players) {
            // Spectators count neither as active nor as sleeping.
            if (player.isSpectator()) continue;
            ++activePlayers;
            if (player.isSleeping() || InteractionServer.pairedSleeper(player, false)) ++sleepingPlayers;
        }
        // True only when someone was or is asleep and a count moved; for example, 3 active going
        // from 0 to 1 sleeping gives true.
        callback.setReturnValue((oldSleeping > 0 || sleepingPlayers > 0)
                && (oldActive != activePlayers || oldSleeping != sleepingPlayers));
    }

    @Inject(method = "areEnoughDeepSleeping", at = @At("HEAD"), cancellable = true)
    private void lovsplayer$deep(int percent, List<ServerPlayer> players, CallbackInfoReturnable<Boolean> callback) {
        if (players.stream().noneMatch(player -> InteractionServer.pairedSleeper(player, false))) return;
        int sleeping = (int) players.stream().filter(player -> player.isSleepingLongEnough()
                || InteractionServer.pairedSleeper(player, true)).count();
        // Percentages above 100 never pass; otherwise long or paired deep sleepers must reach
        // sleepersNeeded(percent).
        callback.setReturnValue(percent <= 100 && sleeping >= sleepersNeeded(percent));
    }
}
