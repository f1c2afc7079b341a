/*
 * Armor model that can draw its parts either in the plain humanoid layout or attached to the bones
 * of an AvatarRig. It also adds a padded cover over the rig's breast parts for chest armor. The
 * layer calls bind and setChestSource before rendering and clear afterwards. renderToBuffer picks
 * the plain layout when no rig is bound and the rig layout otherwise, and skips both in cover-only
 * mode. It adds the chest cover whenever the body part is visible.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Quaternionf;

import pro.lordara.lovsplayer.npc.NpcBone;

final class AvatarArmorModel extends HumanoidModel<AbstractClientPlayer> {
    private AvatarRig chestSource;
    private AvatarRig rigSource;
    private boolean coverOnly;
    /**
     * Child parts of the body part, drawn separately so the lower half follows BODY and the upper
     * half follows CHEST.
     */
    private final ModelPart lowerBody;
    private final ModelPart upperBody;

    AvatarArmorModel(ModelPart root) {
        super(root);
        this.lowerBody = root.getChild("lower_body");
        this.upperBody = root.getChild("upper_body");
    }

    void bind(AvatarRig source, boolean coverOnly) {
        this.rigSource = source;
        this.coverOnly = coverOnly;
    }

    void clear() {
        chestSource = null;
        rigSource = null;
        coverOnly = false;
    }

    void setChestSource(AvatarRig source, EquipmentSlot slot) {
        this.chestSource = slot == EquipmentSlot.CHEST ? source : null;
    }

    @Override
    public void renderToBuffer(PoseStack stack, VertexConsumer out, int light, int overlay, int color) {
        if (!coverOnly) {
            if (rigSource == null) super.renderToBuffer(stack, out, light, overlay, color);
            else renderRig(stack, out, light, overlay, color);
        }
        // The cover still needs a chest source; renderChestCover returns early without one.
        if (body.visible) renderChestCover(stack, out, light, overlay, color);
    }

    private void renderRig(PoseStack stack, VertexConsumer out, int light, int overlay, int color) {
        // A hidden rig root hides all rig-attached armor.
        if (!rigSource.root.visible) return;
        if (head.visible) at(head, NpcBone.HEAD, stack, out, light, overlay, color);
        if (hat.visible) at(hat, NpcBone.HEAD, stack, out, light, overlay, color);
        if (body.visible) {
            at(lowerBody, NpcBone.BODY, stack, out, light, overlay, color);
            at(upperBody, NpcBone.CHEST, stack, out, light, overlay, color);
        }
        if (rightArm.visible) limb(rightArm, NpcBone.RIGHT_ARM, NpcBone.RIGHT_FOREARM, stack, out, light, overlay, color);
        if (leftArm.visible) limb(leftArm, NpcBone.LEFT_ARM, NpcBone.LEFT_FOREARM, stack, out, light, overlay, color);
        if (rightLeg.visible) limb(rightLeg, NpcBone.RIGHT_LEG, NpcBone.RIGHT_SHIN, stack, out, light, overlay, color);
        if (leftLeg.visible) limb(leftLeg, NpcBone.LEFT_LEG, NpcBone.LEFT_SHIN, stack, out, light, overlay, color);
    }

    /**
     * A bone counts as visible only if every bone in its chain is visible and not hidden in
     * preview.
     */
    private boolean visible(NpcBone bone) {
        for (NpcBone parent : SharedBodyModel.chainTo(bone))
            if (!rigSource.bonePart(parent).visible || rigSource.previewHidden(parent.id)) return false;
        return true;
    }

    /**
     * Places the part purely by the bone's transform; geometry drops the part's own offsets first.
     */
    private void at(ModelPart part, NpcBone bone, PoseStack stack, VertexConsumer out,
                    int light, int overlay, int color) {
        if (!visible(bone)) return;
        stack.pushPose();
        try {
            rigSource.translateToBone(bone, stack);
            geometry(part, stack, out, light, overlay, color);
        } finally {
            stack.popPose();
        }
    }

    /**
     * Draws a two-segment limb. First the upper piece alone, then the lower piece at the lower
     * bone, then the joint piece between them.
     */
    private void limb(ModelPart upper, NpcBone bone, NpcBone lowerBone, PoseStack stack,
                      VertexConsumer out, int light, int overlay, int color) {
        if (!visible(bone)) return;
        ModelPart lower = upper.getChild("lower");
        ModelPart joint = upper.getChild("joint");
        boolean lv = lower.visible;
        boolean jv = joint.visible;
        // ModelPart.render also draws children, so lower and joint are hidden while the upper
        // piece is drawn. They are then restored in finally.
        joint.visible = false;
        lower.visible = false;
        try {
            at(upper, bone, stack, out, light, overlay, color);
        } finally {
            lower.visible = lv;
            joint.visible = jv;
        }
        if (lv) at(lower, lowerBone, stack, out, light, overlay, color);
        if (!jv || !visible(lowerBone)) return;
        ModelPart source = rigSource.bonePart(lowerBone);
        stack.pushPose();
        try {
            rigSource.translateToBone(bone, stack);
            // The lower bone's position is given relative to the upper bone in model units, so
            // dividing by 16 moves to it in blocks.
            stack.translate(source.x / 16.0f, source.y / 16.0f, source.z / 16.0f);
            // The joint takes half the lower bone's rotation, so it bends midway; a forearm xRot
            // of 1.0 gives the joint 0.5.
            stack.mulPose(new Quaternionf().rotationZYX(source.zRot * 0.5f, source.yRot * 0.5f, source.xRot * 0.5f));
            geometry(joint, stack, out, light, overlay, color);
        } finally {
            stack.popPose();
        }
    }

    private static void geometry(ModelPart part, PoseStack stack, VertexConsumer out,
                                 int light, int overlay, int color) {
        // Pose and scale are zeroed so only the PoseStack places the geometry. They are restored
        // afterwards because the part's pose is reused on later frames.
        PartPose pose = part.storePose();
        float sx = part.xScale;
        float sy = part.yScale;
        float sz = part.zScale;
        part.setPos(0, 0, 0);
        part.setRotation(0, 0, 0);
        part.zScale = part.yScale = part.xScale = 1.0f;
        try {
            part.render(stack, out, light, overlay, color);
        } finally {
            part.loadPose(pose);
            part.xScale = sx;
            part.yScale = sy;
            part.zScale = sz;
        }
    }

    /**
     * Skipped unless the rig root, body and chest are all visible and neither body nor chest is
     * hidden in preview.
     */
    void renderChestCover(PoseStack stack, VertexConsumer out, int light, int overlay, int color) {
        AvatarRig source = chestSource;
        if (source == null || !source.root.visible || !source.bonePart(NpcBone.BODY).visible
                || !source.bonePart(NpcBone.CHEST).visible || source.previewHidden("body")
                || source.previewHidden("chest")) return;
        renderHalf(source, source.rightBreast, true, stack, out, light, overlay, color);
        renderHalf(source, source.leftBreast, false, stack, out, light, overlay, color);
    }

    private static void renderHalf(AvatarRig source, ModelPart breast, boolean right, PoseStack stack,
                                   VertexConsumer out, int light, int overlay, int color) {
        if (!breast.visible || breast.skipDraw
                || source.previewHidden(right ? "right_breast" : "left_breast")) return;
        stack.pushPose();
        try {
            source.translateToBone(NpcBone.CHEST, stack);
            breast.translateAndRotate(stack);
            PoseStack.Pose pose = stack.last();
            // The box is the 4 x 5 x 4 breast volume grown by the padding on every side. For the
            // right half: x -4.4 to 0.4, y -0.4 to 5.4, z -4.4 to 0.4. The two paddings differ, so
            // the halves overlap unevenly around x = 0.
            float padding = right ? 0.4f : 0.42f;
            float x0 = (right ? -4.0f : 0.0f) - padding;
            float x1 = (right ? 0.0f : 4.0f) + padding;
            float y0 = -padding;
            float y1 = 5.0f + padding;
            float front = -4.0f - padding;
            float back = padding;
            // Each half takes a 4-wide texture strip at u 20 or 24 over v 42 to 52. The top,
            // bottom and side faces use narrower slices of that strip.
            float u = right ? 20.0f : 24.0f;
            SharedBodyModel.breastFront(out, pose, x0, x1, y0, y1, front, u, 42.0f, u + 4.0f, 52.0f, color, overlay, light);
            SharedBodyModel.breastBack(out, pose, x0, x1, y0, y1, back, u, 42.0f, u + 4.0f, 52.0f, color, overlay, light);
            SharedBodyModel.breastTop(out, pose, x0, x1, y0, front, back, u, 42.0f, u + 4.0f, 44.0f, color, overlay, light);
            SharedBodyModel.breastBottom(out, pose, x0, x1, y1, front, back, u, 50.0f, u + 4.0f, 52.0f, color, overlay, light);
            SharedBodyModel.breastWest(out, pose, x0, y0, y1, front, back, u, 42.0f, u + 1.0f, 52.0f, color, overlay, light);
            SharedBodyModel.breastEast(out, pose, x1, y0, y1, front, back, u + 3.0f, 42.0f, u + 4.0f, 52.0f, color, overlay, light);
        } finally {
            stack.popPose();
        }
    }
}
