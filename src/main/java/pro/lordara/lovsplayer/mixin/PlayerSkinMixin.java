/*
 * Overrides the arm model reported by a client player's skin, based on AppearanceClient's choice
 * for that player's UUID.
 */
package pro.lordara.lovsplayer.mixin;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pro.lordara.lovsplayer.client.AppearanceClient;

@Mixin(AbstractClientPlayer.class)
public abstract class PlayerSkinMixin {
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void lovsplayer$arms(CallbackInfoReturnable<PlayerSkin> callback) {
        // 0 keeps the skin untouched, 2 forces slim arms and any other value wide arms; textures
        // and the secure flag are copied, and nothing is rebuilt when the model already matches.
        int choice = AppearanceClient.arms(((AbstractClientPlayer) (Object) this).getUUID());
        if (choice == 0) return;
        PlayerSkin skin = callback.getReturnValue();
        PlayerSkin.Model model = choice == 2 ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
        if (skin.model() == model) return;
        callback.setReturnValue(new PlayerSkin(skin.texture(), skin.textureUrl(), skin.capeTexture(), skin.elytraTexture(), model, skin.secure()));
    }
}
