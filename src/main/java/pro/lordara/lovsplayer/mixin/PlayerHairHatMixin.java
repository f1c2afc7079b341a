/*
 * Hides the hat layer of the player model whenever PlayerHair reports the player as active.
 */
package pro.lordara.lovsplayer.mixin;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.lordara.lovsplayer.client.PlayerHair;

@Mixin(PlayerModel.class)
public abstract class PlayerHairHatMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void lovsplayer$hair(LivingEntity entity, float walk, float speed, float age, float yaw, float pitch,
            CallbackInfo callback) {
        // Injected at the tail of setupAnim, this runs after vanilla has set layer visibility and
        // is reapplied each time the model is posed.
        if (entity instanceof AbstractClientPlayer player && PlayerHair.active(player)) {
            ((PlayerModel<?>) (Object) this).hat.visible = false;
        }
    }
}
