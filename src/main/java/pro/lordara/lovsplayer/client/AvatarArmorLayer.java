/*
 * Draws vanilla armor on an avatar rig by reusing HumanoidArmorLayer. A proxy parent supplies its
 * own humanoid model, whose parts are posed from the rig's bone matrices. The base layer then
 * carries that pose into the armor models. draw binds the rig and a Mode into the layer and both
 * armor models for one render call, and always resets them afterwards. The Mode picks full armor,
 * the chest cover only, or a single arm. It does this by adjusting part visibility per slot and by
 * swapping any model other than the layer's own for an empty one.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.npc.NpcBone;

final class AvatarArmorLayer
        extends HumanoidArmorLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>, AvatarArmorModel> {
    /**
     * Parent handed to the base layer; its posed model is rewritten from the rig before every
     * render.
     */
    private final Proxy proxy;
    private final AvatarArmorModel inner;
    private final AvatarArmorModel outer;
    /**
     * Rig being drawn. It is only non-null inside draw, and the visibility override reads it.
     */
    private AvatarRig source;

    enum Mode { FULL, COVER, LEFT_ARM, RIGHT_ARM }
    private Mode mode = Mode.FULL;

    /**
     * Draws nothing. It replaces other armor models outside FULL mode, so those modes show only
     * this layer's own geometry.
     */
    private static final Model EMPTY = new Model(RenderType::armorCutoutNoCull) {
        @Override
        public void renderToBuffer(PoseStack stack, VertexConsumer out, int light, int overlay, int color) {
        }
    };

    private static final class Proxy implements RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {
        private final PlayerRenderer renderer;
        private final HumanoidModel<AbstractClientPlayer> posed;

        Proxy(PlayerRenderer renderer, EntityModelSet models) {
            this.renderer = renderer;
            // Baked separately from the renderer's player model, so posing it never changes how
            // the player itself is drawn.
            this.posed = new HumanoidModel<>(models.bakeLayer(ModelLayers.PLAYER));
        }

        @Override
        public HumanoidModel<AbstractClientPlayer> getModel() {
            return posed;
        }

        @Override
        public ResourceLocation getTextureLocation(AbstractClientPlayer entity) {
            return renderer.getTextureLocation(entity);
        }
    }

    AvatarArmorLayer(PlayerRenderer renderer, EntityModelSet models) {
        this(new Proxy(renderer, models),
                new AvatarArmorModel(AvatarArmorModels.createInner().bakeRoot()),
                new AvatarArmorModel(AvatarArmorModels.createOuter().bakeRoot()));
    }

    private AvatarArmorLayer(Proxy proxy, AvatarArmorModel inner, AvatarArmorModel outer) {
        super(proxy, inner, outer, Minecraft.getInstance().getModelManager());
        this.proxy = proxy;
        this.inner = inner;
        this.outer = outer;
    }

    void draw(PoseStack stack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
              AvatarRig rig, float partial, Mode mode) {
        if (player.isSpectator() || player.isInvisible()) return;
        source = rig;
        this.mode = mode;
        // COVER makes both models skip their armor geometry and draw only the chest cover.
        inner.bind(rig, mode == Mode.COVER);
        outer.bind(rig, mode == Mode.COVER);
        // The finally block restores FULL mode and drops the rig even if rendering throws, so a
        // later call can't reuse stale state.
        try {
            poseProxy(rig);
            // Head yaw and pitch are passed as 0 because the head's orientation already comes from
            // the rig through the proxy pose.
            super.render(stack, buffers, light, player, player.walkAnimation.position(partial),
                    player.walkAnimation.speed(partial), partial,
                    player.tickCount + partial, 0, 0);
        } finally {
            inner.clear();
            outer.clear();
            source = null;
            this.mode = Mode.FULL;
        }
    }

    @Override
    protected void setPartVisibility(AvatarArmorModel model, EquipmentSlot slot) {
        super.setPartVisibility(model, slot);
        // Only the chest slot gets a chest source; every other slot clears it, so the cover is
        // drawn once.
        model.setChestSource(source, slot);
        if (mode == Mode.COVER) {
            // In COVER, everything except the body is hidden, and the body only stays visible for
            // the chest slot, which is what renderChestCover requires.
            model.head.visible = model.hat.visible =
                    model.rightArm.visible = model.leftArm.visible =
                    model.rightLeg.visible = model.leftLeg.visible = false;
            model.body.visible = slot == EquipmentSlot.CHEST;
        } else if (mode == Mode.LEFT_ARM || mode == Mode.RIGHT_ARM) {
            // Arm modes draw only the matching sleeve of the chest piece; every other slot draws
            // nothing.
            model.setAllVisible(false);
            if (slot == EquipmentSlot.CHEST) {
                model.leftArm.visible = mode == Mode.LEFT_ARM;
                model.rightArm.visible = mode == Mode.RIGHT_ARM;
            }
        } else if (source != null) {
            // In full mode a helmet is hidden when the rig's head part is hidden; the hat layer
            // follows the head.
            model.head.visible = model.head.visible && source.bonePart(NpcBone.HEAD).visible;
            model.hat.visible = model.head.visible;
        }
    }

    @Override
    protected Model getArmorModelHook(AbstractClientPlayer player, ItemStack stack, EquipmentSlot slot, AvatarArmorModel model) {
        Model selected = super.getArmorModelHook(player, stack, slot, model);
        // The base hook may return a different model for the item; outside FULL mode only this
        // layer's own model is drawn.
        return mode != Mode.FULL && selected != model ? EMPTY : selected;
    }

    private void poseProxy(AvatarRig rig) {
        posePart(rig, NpcBone.HEAD, proxy.posed.head);
        proxy.posed.hat.copyFrom(proxy.posed.head);
        // The chest bone is shifted 6 model units along its local y before its pose is taken for
        // the body part.
        posePart(rig, NpcBone.CHEST, proxy.posed.body, -6);
        posePart(rig, NpcBone.RIGHT_ARM, proxy.posed.rightArm);
        posePart(rig, NpcBone.LEFT_ARM, proxy.posed.leftArm);
        posePart(rig, NpcBone.RIGHT_LEG, proxy.posed.rightLeg);
        posePart(rig, NpcBone.LEFT_LEG, proxy.posed.leftLeg);
        // Cleared so the pose carried into the armor models has no baby, crouch or riding
        // adjustment.
        proxy.posed.young = proxy.posed.crouching = proxy.posed.riding = false;
    }

    private static void posePart(AvatarRig rig, NpcBone bone, ModelPart part) {
        posePart(rig, bone, part, 0);
    }

    /**
     * Builds the bone's full matrix from an empty stack, then splits it into position, scale and
     * ZYX Euler angles for the part. The translation is multiplied by 16 to convert blocks into
     * model units, so 0.25 becomes 4.
     */
    private static void posePart(AvatarRig rig, NpcBone bone, ModelPart part, float yOffset) {
        PoseStack stack = new PoseStack();
        rig.translateToBone(bone, stack);
        Matrix4f matrix = stack.last().pose();
        matrix.translate(0, yOffset / 16.0f, 0);
        Vector3f at = matrix.getTranslation(new Vector3f()).mul(16.0f);
        Vector3f scale = matrix.getScale(new Vector3f());
        Vector3f angles = matrix.getUnnormalizedRotation(new Quaternionf()).getEulerAnglesZYX(new Vector3f());
        part.setPos(at.x, at.y, at.z);
        part.setRotation(angles.x, angles.y, angles.z);
        part.xScale = scale.x;
        part.yScale = scale.y;
        part.zScale = scale.z;
    }
}
