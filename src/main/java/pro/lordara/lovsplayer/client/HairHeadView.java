/*
 * Previews a player head from a baked player mesh, turning it toward a target yaw and pitch set by
 * face and drag. Each render eases the angles toward their targets and runs a damped spring on the
 * yaw change to get inertia. It samples gravity tilt from the head matrix before and after
 * rotation and passes both through a HeadFrame to the shared hair rig, or draws the plain hat
 * layer when hair is disabled. Drawing is clipped to the rectangle, and the pose, scissor and
 * lighting are restored in finally.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector2f;

import pro.lordara.lovsplayer.HairSettings;
import pro.lordara.lovsplayer.body.HairTiltMotion;
import pro.lordara.lovsplayer.body.HeadFrame;
import pro.lordara.lovsplayer.npc.HeadDynamicsData;

/** Renders the player head model with either the hair rig or the hat layer in a preview rectangle. */
public final class HairHeadView {
    private final ModelPart head;
    private final ModelPart hat;
    private final HairTiltMotion tilt = new HairTiltMotion();
    private final HeadFrame frame = new HeadFrame();
    /**
     * Cache key: the dynamics are recomputed only when the settings stop being equal to it.
     */
    private HairSettings previousSettings;
    private HeadDynamicsData data;
    /**
     * NaN makes the first frame's delta zero.
     */
    private double lastTime = Double.NaN;
    private float yaw = 22F;
    private float pitch = -10F;
    private float targetYaw = 22F;
    private float targetPitch = -10F;
    private float inertia;
    private float velocity;

    public HairHeadView() {
        var root = PlayerModel.createMesh(CubeDeformation.NONE, false).getRoot().bake(64, 64);
        head = root.getChild("head");
        hat = root.getChild("hat");
    }

    public void face(int side) {
        // Yaw is unbounded, so the target is the nearest equivalent angle: at yaw 350 facing 10,
        // the wrap of -340 is 20 and the target is 370, a 20-degree turn.
        targetYaw = yaw + Mth.wrapDegrees(HairViewLayout.facing(side) - yaw);
    }

    public void drag(double dragX, double dragY) {
        targetYaw += (float) dragX * .85F;
        // Drag keeps yaw unbounded but clamps pitch to ±45.
        targetPitch = Math.clamp(targetPitch + (float) dragY * .7F, -45F, 45F);
    }

    public void render(GuiGraphics graphics, HairViewLayout.Rect rect, ResourceLocation skin,
                       HairSettings settings, double time) {
        if (!settings.equals(previousSettings)) {
            previousSettings = settings;
            data = settings.dynamics();
        }
        // Delta is zero on the first frame, when time runs backwards or when it jumps by more than
        // 5, so a stall causes no large step.
        double delta = Double.isFinite(lastTime) && time >= lastTime && time - lastTime <= 5 ? time - lastTime : 0;
        lastTime = time;
        float previousYaw = yaw;
        // Easing independent of frame rate: a delta of 1 closes 32% of the gap, and two half-steps
        // close the same total.
        float smooth = (float) (1 - Math.pow(.68, delta));
        yaw += (targetYaw - yaw) * smooth;
        pitch += (targetPitch - pitch) * smooth;
        if (delta > 0) {
            // Damped spring driven by the yaw change of this frame.
            velocity = (float) ((velocity - inertia * .18F * delta - (yaw - previousYaw) * settings.motion() * .035F) * Math.pow(settings.damping(), delta));
            // Inertia stays within ±motion; Math.clamp needs min ≤ max, so motion must not be
            // negative.
            inertia = Math.clamp(inertia + velocity * (float) delta, -settings.motion(), settings.motion());
        }
        // Flushing before the scissor keeps earlier batched draws from being clipped.
        graphics.flush();
        graphics.enableScissor(rect.x(), rect.y(), rect.right(), rect.bottom());
        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        Lighting.setupForEntityInInventory();
        try {
            poseStack.translate(rect.x() + rect.width() / 2F, rect.y() + rect.height() / 2F, 120F);
            float scale = Math.min(rect.width(), rect.height()) * 1.52F;
            poseStack.scale(scale, scale, -scale);
            // Captured before yaw and pitch are applied, so localDown can compare the unrotated
            // and rotated poses to find down in head space.
            Matrix4f baseMatrix = new Matrix4f(poseStack.last().pose());
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            poseStack.translate(0, .25, 0);
            head.render(poseStack, graphics.bufferSource().getBuffer(RenderType.entitySolid(skin)), 0xF000F0, OverlayTexture.NO_OVERLAY, -1);
            // The whole part of time becomes the tick count, and the fractional part is passed to
            // the rig as the partial tick.
            frame.tickCount = (int) Math.floor(time);
            frame.id = 41;
            frame.horizontalSpeed = 0;
            frame.hair = inertia;
            Vector2f gravity = tilt.sample(time, HairTiltMotion.localDown(baseMatrix, poseStack.last().pose()),
                    settings.motion(), settings.damping());
            frame.hairPitch = gravity.x;
            frame.hairRoll = gravity.y;
            if (settings.enabled()) {
                SharedHeadRig.renderHairRig(poseStack, graphics.bufferSource().getBuffer(RenderType.entityCutout(skin)), 0xF000F0,
                        frame, data, (float) (time - Math.floor(time)));
            } else {
                hat.render(poseStack, graphics.bufferSource().getBuffer(RenderType.entityCutout(skin)), 0xF000F0,
                        OverlayTexture.NO_OVERLAY, -1);
            }
            // Flushing inside the try draws the vertices while the scissor and lighting are still
            // set.
            graphics.flush();
        } finally {
            poseStack.popPose();
            graphics.disableScissor();
            Lighting.setupFor3DItems();
        }
    }
}
