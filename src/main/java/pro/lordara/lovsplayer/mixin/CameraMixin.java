/*
 * Moves the camera to a scene position after vanilla setup has placed it, leaving its rotation as
 * computed.
 */
package pro.lordara.lovsplayer.mixin;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.lordara.lovsplayer.client.SceneCameraBridge;

@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Inject(method = "setup", at = @At("TAIL"))
    private void lovsplayer$placeSceneCamera(BlockGetter level, Entity target, boolean detached, boolean inverted, float partialTick, CallbackInfo callback) {
        // A null result means no scene camera is in effect, so the vanilla position stands.
        Vec3 position = SceneCameraBridge.position((Camera) (Object) this, partialTick);
        if (position != null) setPosition(position);
    }
}
