/*
 * Shows the camera entity's torso, legs and their overlay layers during the first-person render
 * pass when the scene camera asks for a full body. Head and hat are hidden, and the arms are left
 * as they are.
 */
package pro.lordara.lovsplayer.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.lordara.lovsplayer.client.SceneCameraBridge;

@Mixin(LivingEntityRenderer.class)
public abstract class SceneBodyMixin {
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"))
    private void lovsplayer$showSceneBody(LivingEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffer, int light, CallbackInfo callback) {
        // Applies only to the camera entity, only in the first-person pass and only while
        // SceneCameraBridge.fullBody is true; any other render is untouched.
        if (entity != Minecraft.getInstance().getCameraEntity() || !FirstPersonMode.isFirstPersonPass()
                || !SceneCameraBridge.fullBody()) return;
        // Running at the head of render, this sets visibility before the model is drawn.
        if (((LivingEntityRenderer<?, ?>) (Object) this).getModel() instanceof PlayerModel<?> model) {
            model.rightLeg.visible = true;
            model.leftLeg.visible = true;
            model.body.visible = true;
            model.rightPants.visible = true;
            model.leftPants.visible = true;
            model.jacket.visible = true;
            // Head and hat stay hidden so only the body below the camera is drawn.
            model.hat.visible = false;
            model.head.visible = false;
        }
    }
}
