// Stand-in for Minecraft's LivingEntityRenderer: only what lovsplayer calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    /**
     * The shadowRadius argument is ignored, where Minecraft keeps it for the entity's shadow.
     */
    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    @Override
    public M getModel() { return model; }

    /** Poses the model from the entity, draws it with the entity's texture, then every layer. */
    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack stack, MultiBufferSource buffers, int light) {
        stack.pushPose();
        model.attackTime = entity.getAttackAnim(partialTick);
        model.riding = entity.isPassenger();
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float age = entity.tickCount + partialTick;
        // Only body yaw is applied here, while Minecraft also tilts dying and sleeping entities at
        // this step.
        stack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
        stack.scale(-1.0F, -1.0F, 1.0F);
        stack.translate(0.0F, -1.501F, 0.0F);
        float walk = entity.walkAnimation.position(partialTick);
        float speed = entity.walkAnimation.speed(partialTick);
        model.prepareMobModel(entity, walk, speed, partialTick);
        model.setupAnim(entity, walk, speed, age, headRot - bodyRot, pitch);
        // The overlay is always none, where Minecraft tints the model red while the entity is hurt
        // or dying.
        model.renderToBuffer(stack, buffers.getBuffer(model.renderType(getTextureLocation(entity))), light,
                OverlayTexture.NO_OVERLAY, -1);
        if (!entity.isSpectator())
            for (RenderLayer<T, M> layer : layers)
                layer.render(stack, buffers, light, entity, walk, speed, partialTick, age, headRot - bodyRot, pitch);
        stack.popPose();
        super.render(entity, yaw, partialTick, stack, buffers, light);
    }
}
