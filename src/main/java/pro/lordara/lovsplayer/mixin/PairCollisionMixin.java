/*
 * Skips the push between two entities when PairCollision suppresses their collision.
 */
package pro.lordara.lovsplayer.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.lordara.lovsplayer.PairCollision;

@Mixin(Entity.class)
public abstract class PairCollisionMixin {
    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void lovsplayer$push(Entity other, CallbackInfo callback) {
        if (PairCollision.suppress((Entity) (Object) this, other)) callback.cancel();
    }
}
