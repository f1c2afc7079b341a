/*
 * Hands the level to InteractionServer.wakePairedSleepers at the start of wakeUpAllPlayers, before
 * the vanilla wake-up logic runs.
 */
package pro.lordara.lovsplayer.mixin;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.lordara.lovsplayer.InteractionServer;

@Mixin(ServerLevel.class)
public abstract class PairedSleepWakeMixin {
    @Inject(method = "wakeUpAllPlayers", at = @At("HEAD"))
    private void lovsplayer$wake(CallbackInfo callback) {
        InteractionServer.wakePairedSleepers((ServerLevel) (Object) this);
    }
}
