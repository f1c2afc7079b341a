// Stand-in for Minecraft's HumanoidArmorLayer: only what lovsplayer calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    /**
     * The models argument is ignored, while Minecraft takes the armor trim atlas from it.
     */
    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel, ModelManager models) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack stack, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(stack, buffers, entity, EquipmentSlot.CHEST, light, getArmorModel(EquipmentSlot.CHEST));
        renderArmorPiece(stack, buffers, entity, EquipmentSlot.LEGS, light, getArmorModel(EquipmentSlot.LEGS));
        renderArmorPiece(stack, buffers, entity, EquipmentSlot.FEET, light, getArmorModel(EquipmentSlot.FEET));
        renderArmorPiece(stack, buffers, entity, EquipmentSlot.HEAD, light, getArmorModel(EquipmentSlot.HEAD));
    }

    /** Any item in an armor slot is drawn with the vanilla armor texture of its layer. */
    private void renderArmorPiece(PoseStack stack, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light, A model) {
        ItemStack item = entity.getItemBySlot(slot);
        // Minecraft draws only armor items whose slot matches, but this stub draws any non-empty
        // item.
        if (item.isEmpty()) return;
        getParentModel().copyPropertiesTo(model);
        setPartVisibility(model, slot);
        Model drawn = getArmorModelHook(entity, item, slot, model);
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("minecraft",
                "textures/models/armor/" + (usesInnerModel(slot) ? "layer_2" : "layer_1") + ".png");
        // This draws one untinted pass, while Minecraft also tints dyed armor and adds trims and
        // enchantment glint.
        drawn.renderToBuffer(stack, buffers.getBuffer(RenderType.armorCutoutNoCull(texture)), light, OverlayTexture.NO_OVERLAY, -1);
    }

    private A getArmorModel(EquipmentSlot slot) { return usesInnerModel(slot) ? innerModel : outerModel; }

    private boolean usesInnerModel(EquipmentSlot slot) { return slot == EquipmentSlot.LEGS; }

    protected void setPartVisibility(A model, EquipmentSlot slot) {
        model.setAllVisible(false);
        switch (slot) {
            case HEAD -> model.head.visible = model.hat.visible = true;
            case CHEST -> model.body.visible = model.rightArm.visible = model.leftArm.visible = true;
            case LEGS -> model.body.visible = model.rightLeg.visible = model.leftLeg.visible = true;
            case FEET -> model.rightLeg.visible = model.leftLeg.visible = true;
            default -> {}
        }
    }

    /** NeoForge's hook for item-specific armor models; the stand-in has none, so the layer's model is used. */
    protected Model getArmorModelHook(T entity, ItemStack stack, EquipmentSlot slot, A model) { return model; }
}
