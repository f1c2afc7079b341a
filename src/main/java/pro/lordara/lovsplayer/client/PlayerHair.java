/*
 * Draws the player's hair with swing and tilt motion, textured from the player's skin, attached to
 * the head. Two entry points share draw: rig positions the hair on an AvatarRig head bone, and
 * Layer renders it on the vanilla player model but skips players that use the rig, so the hair is
 * drawn only once. Both copy the current pose as a base matrix before moving to the head, because
 * the tilt derives the local down direction from that base and the head pose.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.joml.Matrix4f;
import org.joml.Vector2f;

import pro.lordara.lovsplayer.body.HairTiltMotion;
import pro.lordara.lovsplayer.body.HeadFrame;
import pro.lordara.lovsplayer.client.blockbench.SharedHeadMotion;
import pro.lordara.lovsplayer.npc.HeadDynamicsData;
import pro.lordara.lovsplayer.npc.NpcBone;

/** Renders player hair on the head, either through the avatar rig or as a vanilla render layer. */
public final class PlayerHair {
    /**
     * Hair shows only for a visible, non-spectator player with the hat part shown and hair enabled
     * in their appearance.
     */
    public static boolean active(AbstractClientPlayer p) {
        return !p.isInvisible() && !p.isSpectator()
                && p.isModelPartShown(PlayerModelPart.HAT)
                && AppearanceClient.hair(p.getUUID()).enabled();
    }

    private static void draw(PoseStack stack, MultiBufferSource buffers, int light,
                             AbstractClientPlayer p, float partial, Matrix4f base) {
        // Fills the head frame owned by the sampled motion state with tick count, entity id,
        // horizontal speed, hair state and tilt, so each call overwrites the previous values
        // before rendering.
        HeadDynamicsData data = AppearanceClient.hairData(p.getUUID());
        SharedHeadMotion.State motion = SharedHeadMotion.sample(p, data, true, false);
        HeadFrame frame = motion.hairFrame;
        frame.tickCount = p.tickCount;
        frame.id = p.getId();
        frame.horizontalSpeed = p.getDeltaMovement().horizontalDistance();
        frame.hair = SharedHeadMotion.hair(motion, partial);
        // Tilt is sampled on a continuous clock of ticks plus partial, e.g. tick 40 at partial
        // 0.25 samples 40.25; x becomes the hair pitch and y the hair roll.
        Vector2f tilt = motion.tilt.sample((double) p.tickCount + partial,
                HairTiltMotion.localDown(base, stack.last().pose()), data.hairMotion, data.hairDamping);
        frame.hairPitch = tilt.x;
        frame.hairRoll = tilt.y;
        SharedHeadRig.renderHairRig(stack,
                buffers.getBuffer(RenderType.entityCutout(p.getSkin().texture())),
                light, frame, data, partial);
    }

    public static void rig(PoseStack stack, MultiBufferSource buffers, int light,
                           AbstractClientPlayer p, AvatarRig rig, float partial) {
        if (!active(p)) {
            return;
        }
        ModelPart head = rig.bonePart(NpcBone.HEAD);
        // A missing or hidden head bone means no hair is drawn.
        if (head == null || !head.visible) {
            return;
        }
        // Snapshot of the pose before moving to the head, used as the reference frame for the
        // tilt.
        Matrix4f base = new Matrix4f(stack.last().pose());
        stack.pushPose();
        // try/finally keeps push and pop balanced even if rendering throws.
        try {
            rig.translateToBone(NpcBone.HEAD, stack);
            draw(stack, buffers, light, p, partial, base);
        } finally {
            stack.popPose();
        }
    }

    public static final class Layer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        public Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack stack, MultiBufferSource buffers, int light,
                           AbstractClientPlayer p, float limb, float speed, float partial,
                           float age, float yaw, float pitch) {
            // Skipped for players that use the rig, whose hair is drawn through rig instead.
            if (!active(p) || AvatarRenderer.usesRig(p)) {
                return;
            }
            Matrix4f base = new Matrix4f(stack.last().pose());
            stack.pushPose();
            try {
                getParentModel().head.translateAndRotate(stack);
                draw(stack, buffers, light, p, partial, base);
            } finally {
                stack.popPose();
            }
        }
    }

    private PlayerHair() {
    }
}
