/*
 * Hands the mouse turn of the local player to SceneCameraBridge.mouse first; the vanilla turn runs
 * only when that hook doesn't consume the movement.
 */
package pro.lordara.lovsplayer.mixin;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import pro.lordara.lovsplayer.client.SceneCameraBridge;

@Mixin(MouseHandler.class)
public abstract class MouseTurnMixin {
    @Redirect(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void lovsplayer$turn(LocalPlayer player, double dx, double dy) {
        if (!SceneCameraBridge.mouse.test(dx, dy)) player.turn(dx, dy);
    }
}
