/*
 * Draws players with a custom rig instead of the vanilla model whenever they are downed, in a
 * scene or together action, reacting to a touch or fading out of an animation, and computes
 * matching camera eyes for those poses. `render` decides through `usesRig`, cancels vanilla
 * drawing, builds a bone pose from one of three sources (downed waiting pose, scripted scene pose,
 * or the vanilla pose with touch and together layers), moves and scales the stack, then draws rig,
 * hair, armor, sleep hearts and the head visuals. The eye methods repeat the same transforms on a
 * fresh `PoseStack` and read the head matrix to place the camera. Only two rig instances exist,
 * shared by every player, so each use must call `prepare` right before it reads or draws the rig.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.Actions;
import pro.lordara.lovsplayer.DownedState;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.TouchFacing;
import pro.lordara.lovsplayer.TouchProfile;
import pro.lordara.lovsplayer.anim.HelpAnimations;
import pro.lordara.lovsplayer.anim.NpcAnimation;
import pro.lordara.lovsplayer.body.BlushMotion;
import pro.lordara.lovsplayer.body.HeadFrame;
import pro.lordara.lovsplayer.facial.FacialData;
import pro.lordara.lovsplayer.facial.FacialHandMesh;
import pro.lordara.lovsplayer.facial.FacialMesh;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.HeadDynamicsData;
import pro.lordara.lovsplayer.npc.NpcBone;
import pro.lordara.lovsplayer.sleep.SleepPlayback;
import pro.lordara.lovsplayer.sleep.SleepTogetherAnimation;

public final class AvatarRenderer {
    /**
     * Shared by every wide-skin player; `prepare` overwrites its pose on each call, so nothing may
     * rely on a pose left from an earlier call.
     */
    private static AvatarRig wide;
    private static AvatarRig slim;
    /**
     * Weak keys let a dropped renderer be collected. Filled only by `register`; a renderer with no
     * entry simply gets no armor drawn by the rig paths.
     */
    private static final Map<PlayerRenderer, AvatarArmorLayer> ARMOR = new WeakHashMap<>();
    /** Each player's eased blush, kept across frames like the rig's physics. */
    private static final Map<AbstractClientPlayer, BlushMotion> BLUSH = new WeakHashMap<>();

    /**
     * Creates both rigs together on first use, and again after `register` nulls them, so `slim` is
     * set whenever `wide` is. `SLIM` skins get the slim rig; every other model gets the wide one.
     */
    private static AvatarRig model(AbstractClientPlayer p) {
        if (wide == null) {
            wide = new AvatarRig(false);
            slim = new AvatarRig(true);
        }
        return p.getSkin().model() == PlayerSkin.Model.SLIM ? slim : wide;
    }

    /**
     * Spectators never use the rig. Because `&&` binds tighter than `||`, the null check on `s`
     * guards only the session conditions (scene active, together action, or action 4 with this
     * player as recipient). Downed, touch reaction and fading are tested even without a session.
     */
    public static boolean usesRig(AbstractClientPlayer p) {
        SessionState s = InteractionClient.forPlayer(p.getUUID());
        return !p.isSpectator() && (DownedClient.get(p.getUUID()) != null || s != null && (s.sceneActive(p.getUUID())
                || Actions.together(s.action) || s.action == 4 && s.recipient().id.equals(p.getUUID()))
                || PlayerTouchReaction.active(p) || PlayerAnimation.fading(p));
    }

    /**
     * True for rig players except during action 5, where only the held arm is drawn in first
     * person by `walkHand`.
     */
    public static boolean fullBody(AbstractClientPlayer p) {
        SessionState s = InteractionClient.forPlayer(p.getUUID());
        return usesRig(p) && (s == null || s.action != 5);
    }

    /**
     * The recipient holds with the left arm, the other player with the right. The vanilla hand on
     * the held side is cancelled and the other stays vanilla. The rig arm is drawn only on the
     * main-hand event, so it appears once per frame even though the event fires for both hands.
     */
    public static void walkHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        SessionState s = InteractionClient.local();
        if (p == null || s == null || s.action != 5 || p.isInvisible() || !mc.options.getCameraType().isFirstPerson())
            return;
        boolean left = s.recipient().id.equals(p.getUUID());
        HumanoidArm held = left ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        // Maps the event hand to a physical arm: for a left-handed player the main-hand event
        // shows LEFT and the off-hand event shows RIGHT.
        HumanoidArm shown = event.getHand() == InteractionHand.MAIN_HAND ? p.getMainArm() : p.getMainArm().getOpposite();
        if (shown == held)
            event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;
        float partial = event.getPartialTick();
        // The cast through `Object` lets the generic renderer be treated as a `PlayerRenderer`;
        // the same pattern recurs below.
        PlayerRenderer renderer = (PlayerRenderer) (Object) mc.getEntityRenderDispatcher()
                .getRenderer(p);
        Map<String, BoneTransform> pose = TogetherClient.pose(s, p,
                ordinaryPose(p, renderer.getModel(), partial),
                partial);
        var rig = model(p);
        rig.prepare(p, pose, partial, false);
        Camera camera = mc.gameRenderer.getMainCamera();
        PoseStack stack = new PoseStack();
        // The inverse camera rotation, followed by the player position minus the camera position,
        // puts the arm in view space. This matches what world rendering does with the camera at
        // the origin.
        stack.mulPose(new Quaternionf(camera.rotation()).conjugate());
        Vec3 offset = TogetherClient.position(s, p, partial).subtract(camera.getPosition());
        stack.translate(offset.x, offset.y, offset.z);
        // 0.9375 is the ordinary scale also returned by `scale`, so the first-person arm lines up
        // with the third-person body.
        worldTransform(stack, TogetherClient.yaw(s, p, partial), 0.9375f);
        rig.renderHeldArm(stack, event.getMultiBufferSource().getBuffer(
                RenderType.entityTranslucent(p.getSkin().texture())), event.getPackedLight(),
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, left);
        AvatarArmorLayer armor = ARMOR.get(renderer);
        if (armor != null)
            armor.draw(stack, event.getMultiBufferSource(), event.getPackedLight(), p, rig, partial,
                    left ? AvatarArmorLayer.Mode.LEFT_ARM : AvatarArmorLayer.Mode.RIGHT_ARM);
    }

    /**
     * The negative X and Y scale flip into model space, where Y points down. The translate runs
     * after scaling, so it is in model units: with scale 0.9375, the -1.501 offset lifts the
     * origin by 1.501 × 0.9375 ≈ 1.407 blocks. Rotating by 180 − yaw turns the model to face along
     * the yaw, e.g. yaw 0 gives a half turn.
     */
    static void worldTransform(PoseStack stack, float yaw, float scale) {
        stack.mulPose(Axis.YP.rotationDegrees(180 - yaw));
        stack.scale(-scale, -scale, scale);
        stack.translate(0, -1.501, 0);
    }

    /**
     * Builds the scripted scene pose for this actor at scene time and join time, then lets the pet
     * overlay modify it. The final flag is true only for slot 1 in a non-affection action.
     */
    private static AvatarRig prepare(AbstractClientPlayer p, SessionState s, double time, float partial) {
        SessionState.Actor a = s.actor(p.getUUID());
        Map<String, BoneTransform> pose = s.rigPose(a, time, s.joinTime(p.level().getGameTime(), partial));
        pose = ScenePetClient.pose(p.getUUID(), pose, partial);
        var m = model(p);
        m.prepare(p, pose, partial, a.slot == 1 && !Actions.affection(s.action));
        return m;
    }

    /**
     * An active transition decides the scale per slot over scene time. Otherwise slot 1 in a
     * non-affection scene uses the scene scale, and everyone else uses 0.9375. This assumes
     * `s.actor` finds the player whenever `s` is non-null.
     */
    private static float scale(SessionState s, AbstractClientPlayer p, float partial) {
        return s != null && s.transition != null ? s.transition.scale(s.actor(p.getUUID()).slot,
                s.time(p.level().getGameTime(), partial))
                : s != null && !Actions.affection(s.action) && Actions.scene(s.action) && s.actor(p.getUUID()).slot == 1
                ? AvatarRig.sceneScale()
                : 0.9375f;
    }

    /**
     * Drives the renderer's shared vanilla model through the same setup steps vanilla uses
     * (attack, riding, crouch, walk cycle), then copies its part rotations into a bone map. Head
     * yaw is passed relative to the interpolated body yaw. Calling this mutates the renderer's
     * model fields.
     */
    private static Map<String, BoneTransform> ordinaryPose(AbstractClientPlayer p,
            PlayerModel<AbstractClientPlayer> model, float partial) {
        model.attackTime = p.getAttackAnim(partial);
        model.riding = p.isPassenger();
        model.young = false;
        model.crouching = p.isCrouching();
        model.prepareMobModel(p, p.walkAnimation.position(partial), p.walkAnimation.speed(partial), partial);
        model.setupAnim(p, p.walkAnimation.position(partial), p.walkAnimation.speed(partial),
                p.tickCount + partial, TouchFacing.relative(Mth.rotLerp(partial, p.yHeadRotO, p.yHeadRot),
                        Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot)), p.getViewXRot(partial));
        HashMap<String, BoneTransform> pose = new HashMap<>();
        put(pose, "head", model.head);
        put(pose, "body", model.body);
        put(pose, "right_arm", model.rightArm);
        put(pose, "left_arm", model.leftArm);
        put(pose, "right_leg", model.rightLeg);
        put(pose, "left_leg", model.leftLeg);
        var s = InteractionClient.forPlayer(p.getUUID());
        // While this player is receiving a touch, head yaw and pitch come from the session, so the
        // head turns toward the toucher instead of following the mouse.
        if (s != null && s.receivingTouch(p.getUUID(), p.level().getGameTime())) {
            var head = pose.get("head");
            head.ry = TouchFacing.relative(s.touchHeadYaw, s.touchBodyYaw);
            head.rx = s.touchPitch;
        }
        return pose;
    }

    /**
     * Copies only the rotations and not part positions, converting radians to degrees: an `xRot`
     * of π/2 becomes 90.
     */
    private static void put(Map<String, BoneTransform> pose, String key, ModelPart part) {
        BoneTransform t = new BoneTransform();
        float degrees = 180f / (float) Math.PI;
        t.rx = part.xRot * degrees;
        t.ry = part.yRot * degrees;
        t.rz = part.zRot * degrees;
        pose.put(key, t);
    }

    /**
     * Returns false to let vanilla draw. Once the rig applies, the event is cancelled and true is
     * returned even for invisible players, so those are drawn by neither renderer.
     */
    public static boolean render(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer p) || !usesRig(p))
            return false;
        event.setCanceled(true);
        if (p.isInvisible())
            return true;
        SessionState s = InteractionClient.forPlayer(p.getUUID());
        float partial = event.getPartialTick();
        DownedState downed = DownedClient.get(p.getUUID());
        boolean scene = s != null && Actions.scene(s.action);
        double time = scene ? s.time(p.level().getGameTime(), partial) : 0;
        var rig = model(p);
        PoseStack stack = event.getPoseStack();
        stack.pushPose();
        float yaw = Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot);
        // The touch body yaw replaces the interpolated yaw; the scene and together branches may
        // override it again below.
        if (s != null && s.receivingTouch(p.getUUID(), p.level().getGameTime()))
            yaw = s.touchBodyYaw;
        // Priority is downed, then scene, then the ordinary pose; a downed player ignores any
        // session pose.
        if (downed != null)
            rig.prepare(p, HelpAnimations.waitingPose(downed.animation()), partial, true);
        else if (scene) {
            SessionState.Actor a = s.actor(p.getUUID());
            rig = prepare(p, s, time, partial);
            rig.contact(ScenePetClient.contact(p.getUUID(), partial), p.getId());
            double approach = s.joinTime(p.level().getGameTime(), partial);
            // The stack already sits at the entity's interpolated position, so translating by
            // target minus that position moves the body to the scripted spot.
            Vec3 delta = s.target(a, time, approach).subtract(renderPosition(p, partial));
            stack.translate(delta.x, delta.y, delta.z);
            yaw = s.heading(a, time, approach);
        } else {
            Map<String, BoneTransform> base = ordinaryPose(p,
                    event.getRenderer().getModel(), partial);
            // Each layer receives the previous layer's result: touch reaction, then touch pose,
            // then the together pose when that action runs.
            base = PlayerTouchReaction.apply(p, base, partial);
            base = PlayerAnimation.touchPose(p, base, partial);
            if (s != null && Actions.together(s.action)) {
                base = TogetherClient.pose(s, p, base, partial);
                yaw = TogetherClient.yaw(s, p, partial);
                Vec3 delta = TogetherClient.position(s, p, partial).subtract(renderPosition(p, partial));
                stack.translate(delta.x, delta.y, delta.z);
            }
            rig.prepare(p, base, partial, false);
            // The crouch drop is skipped during together actions, because the together position
            // already places the body. `touchEye` applies the same offset.
            if (p.isCrouching() && (s == null || !Actions.together(s.action)))
                stack.translate(0, -0.1171875, 0);
        }
        // A downed body uses its own offset and waiting yaw at scene scale; everyone else uses the
        // yaw and scale chosen above.
        if (downed != null)
            downedTransform(stack, downed.animation(), downed.yaw());
        else
            worldTransform(stack, yaw, scale(s, p, partial));
        // For the local player in first person, the head is hidden so it does not block the
        // camera, and hair is not drawn.
        boolean own = p == Minecraft.getInstance().player && Minecraft.getInstance().options.getCameraType().isFirstPerson();
        rig.hideHead(own);
        // FacialMesh.skin draws the head's base, and its overlay pass the hat layer, in place of
        // their cubes whenever a facial pose is set.
        rig.bonePart(NpcBone.HEAD).skipDraw = rig.facialPose != null;
        rig.headOuter.skipDraw = rig.facialPose != null;
        // The finally block restores `hideHead` on the shared rig and pops the push made above,
        // even if drawing throws.
        try {
            rig.renderToBuffer(stack, event.getMultiBufferSource().getBuffer(
                            RenderType.entityTranslucent(p.getSkin().texture())), event.getPackedLight(),
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1);
            if (!own)
                PlayerHair.rig(stack, event.getMultiBufferSource(), event.getPackedLight(), p, rig, partial);
            AvatarArmorLayer armor = ARMOR.get(event.getRenderer());
            if (armor != null)
                armor.draw(stack, event.getMultiBufferSource(), event.getPackedLight(), p, rig, partial,
                        AvatarArmorLayer.Mode.FULL);
            // Hearts appear only for slot 1 during the WAKE phase of a sleep scene, when the GUI
            // is visible and screen effects are above zero.
            if (!own && s != null && s.sleep != null && s.actor(p.getUUID()).slot == 1
                    && s.sleep.phase == SleepPlayback.Phase.WAKE
                    && !Minecraft.getInstance().options.hideGui
                    && Minecraft.getInstance().options.screenEffectScale().get() > 0) {
                stack.pushPose();
                stack.mulPose(rig.headMatrix());
                // Two hearts are drawn in head space, each shifted in time by its own kiss tick
                // and seeded with the entity id plus the index.
                for (int i = 0; i < 2; i++)
                    SleepHearts.render(stack, event.getMultiBufferSource(),
                            time - SessionState.ENTRY - SleepTogetherAnimation.kissTick(i), 0, p.getId() + i,
                            AvatarRig.sceneScale(), 1, 1);
                stack.popPose();
            }
            // The head visuals of the touch reaction and the scene clip, in head space: the face
            // from the facial pose, then cheek, gaze and lids, blush, pupil glow and pet hearts.
            if (!own) {
                stack.pushPose();
                stack.mulPose(rig.headMatrix());
                VertexConsumer skin = event.getMultiBufferSource().getBuffer(RenderType.entityTranslucent(p.getSkin().texture()));
                FacialData facial = TouchProfile.DATA.facial;
                HeadDynamicsData head = TouchProfile.DATA.headDynamics;
                int light = event.getPackedLight();
                if (rig.facialPose != null) {
                    FacialMesh.skin(stack, skin, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                            -1, facial, rig.facialPose, false);
                    if (rig.headOuter.visible)
                        FacialMesh.skin(stack, skin, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                                -1, facial, rig.facialPose, true);
                    FacialMesh.features(stack, skin, light, facial, rig.facialPose);
                    FacialMesh.brows(stack, skin, light, rig.facialPose, head.eyeSpacing, head.eyeWidth, head.eyeY);
                    FacialMesh.relaxedTongue(stack, skin, light, facial, rig.facialPose, PlayerTouchReaction.tongue(p, partial));
                    FacialMesh.finger(stack, skin, light, facial, rig.facialPose, PlayerTouchReaction.mouthFinger(p, partial));
                    FacialHandMesh.render(stack, skin, light, facial, rig.facialPose, 11, 1,
                            PlayerTouchReaction.handResponse(p, partial).bring(), 0, 0);
                }
                HeadFrame frame = new HeadFrame();
                if (PlayerTouchReaction.eyes(p, frame, partial))
                    SharedHeadRig.render(stack, skin, light, frame, head, partial, true, true);
                // A clip's tracks sample NaN when absent; the clip time is the session time less ENTRY.
                // Like the clip's face keys, they apply only while no transition runs.
                NpcAnimation clip = scene && s.transition == null ? s.actor(p.getUUID()).clip(s.action).original : null;
                float clipBlush = clip == null ? Float.NaN : clip.blush(Math.max(0, time - SessionState.ENTRY), false);
                BlushRig.render(stack, skin, light, head, BLUSH.computeIfAbsent(p, key -> new BlushMotion()).sample(
                        Math.max(PlayerTouchReaction.blushTarget(p, partial), Float.isNaN(clipBlush) ? 0 : clipBlush),
                        (double) p.level().getGameTime() + partial, head.blush.riseTicks, head.blush.fadeTicks));
                SharedHeadRig.renderPupilGlow(stack, skin, frame, head, partial, PlayerTouchReaction.pupilGlowTarget(p, partial));
                if (clip != null)
                    SharedHeadRig.renderScenePupilGlow(stack, skin, frame, head, partial,
                            clip.eyeGlow(Math.max(0, time - SessionState.ENTRY), false));
                PlayerTouchReaction.hearts(p, stack, event.getMultiBufferSource(), partial);
                stack.popPose();
            }
        } finally {
            rig.hideHead(false);
            stack.popPose();
        }
        return true;
    }

    /**
     * An eye is a world position plus view angles for the camera.
     */
    public record Eye(Vec3 position, Vector3f angles) { }

    /**
     * `render` and `downedEye` both use this, so the downed camera and the downed body share one
     * transform.
     */
    static void downedTransform(PoseStack stack, int action, float yaw) {
        Vec3 offset = HelpAnimations.waitingOffset(action, yaw);
        stack.translate(offset.x, offset.y, offset.z);
        worldTransform(stack, HelpAnimations.waitingYaw(action, yaw), AvatarRig.sceneScale());
    }

    /**
     * Expects the player to be downed; `s` is dereferenced without a null check. The point (0,
     * -0.25, 0) in head space lies upward, since model Y points down. The orientation gets a half
     * turn about Z before it is converted to angles.
     */
    public static Eye downedEye(AbstractClientPlayer p, float partial) {
        DownedState s = DownedClient.get(p.getUUID());
        var rig = model(p);
        rig.prepare(p, HelpAnimations.waitingPose(s.animation()), partial, true);
        PoseStack stack = new PoseStack();
        downedTransform(stack, s.animation(), s.yaw());
        stack.mulPose(rig.headMatrix());
        Matrix4f matrix = stack.last().pose();
        Vector3f eye = matrix.transformPosition(0, -0.25f, 0, new Vector3f());
        Quaternionf orientation = matrix.getUnnormalizedRotation(new Quaternionf()).rotateZ((float) Math.PI);
        return new Eye(renderPosition(p, partial).add(eye.x, eye.y, eye.z), SceneViewRotation.angles(orientation));
    }

    /**
     * Interpolates between last tick and this tick; partial 0.5 gives the midpoint.
     */
    static Vec3 renderPosition(AbstractClientPlayer p, float partial) {
        return new Vec3(Mth.lerp(partial, p.xOld, p.getX()), Mth.lerp(partial, p.yOld, p.getY()),
                Mth.lerp(partial, p.zOld, p.getZ()));
    }

    /**
     * Mirrors the ordinary branch of `render`, using only the touch reaction layer, with the same
     * crouch drop and ordinary scale. The result is relative to the entity's interpolated
     * position.
     */
    public static Eye touchEye(AbstractClientPlayer p, float partial) {
        PlayerRenderer renderer = (PlayerRenderer) (Object) Minecraft.getInstance()
                .getEntityRenderDispatcher().getRenderer(p);
        Map<String, BoneTransform> pose = PlayerTouchReaction.apply(p,
                ordinaryPose(p, renderer.getModel(), partial), partial);
        var rig = model(p);
        rig.prepare(p, pose, partial, false);
        SessionState s = InteractionClient.forPlayer(p.getUUID());
        float yaw = s != null && s.receivingTouch(p.getUUID(), p.level().getGameTime())
                ? s.touchBodyYaw : Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot);
        PoseStack stack = new PoseStack();
        if (p.isCrouching()) stack.translate(0, -0.1171875, 0);
        worldTransform(stack, yaw, 0.9375f);
        stack.mulPose(rig.headMatrix());
        Matrix4f matrix = stack.last().pose();
        Vector3f eye = matrix.transformPosition(0, -0.25f, 0, new Vector3f());
        Quaternionf orientation = matrix.getUnnormalizedRotation(new Quaternionf()).rotateZ((float) Math.PI);
        return new Eye(renderPosition(p, partial).add(eye.x, eye.y, eye.z), SceneViewRotation.angles(orientation));
    }

    /**
     * Repeats the scene branch of `render` to find the head, then adjusts the position for the
     * sleep pose and for clearance from the partner's head.
     */
    public static Eye eye(AbstractClientPlayer p, SessionState s, float partial) {
        double time = s.time(p.level().getGameTime(), partial);
        SessionState.Actor a = s.actor(p.getUUID());
        var rig = prepare(p, s, time, partial);
        rig.contact(ScenePetClient.contact(p.getUUID(), partial), p.getId());
        double approach = s.joinTime(p.level().getGameTime(), partial);
        PoseStack stack = new PoseStack();
        worldTransform(stack, s.heading(a, time, approach), scale(s, p, partial));
        stack.mulPose(rig.headMatrix());
        Matrix4f matrix = stack.last().pose();
        Vector3f eye = matrix.transformPosition(0, -0.25f, 0, new Vector3f());
        Quaternionf orientation = matrix.getUnnormalizedRotation(new Quaternionf()).rotateZ((float) Math.PI);
        Vec3 position = s.target(a, time, approach).add(eye.x, eye.y, eye.z);
        // For slot 0 in sleep, the root pitch of the clip, 12 ticks back and clamped at 0, drives
        // an eased weight; a root rx of -90 gives ease(1). The eye moves up to 0.14 forward along
        // the heading and 0.035 up. At yaw 0 the offset is (0, 0.035w, -0.14w).
        if (s.sleep != null && a.slot == 0) {
            float root = a.clip(s.action).pose(Math.max(0, time - SessionState.ENTRY)).get("root").rx;
            float weight = SleepTogetherAnimation.ease(-root / 90.0);
            double yaw = Math.toRadians(s.heading(a, time, approach));
            Vec3 offset = new Vec3(Math.sin(yaw) * 0.14 * weight, 0.035 * weight, -Math.cos(yaw) * 0.14 * weight);
            // When the move hits a visual block shape, it is shortened to stop 0.04 before the
            // hit, never going below zero length.
            BlockHitResult hit = p.level().clip(new ClipContext(position, position.add(offset),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
            if (hit.getType() != HitResult.Type.MISS)
                offset = offset.normalize().scale(Math.max(0, position.distanceTo(hit.getLocation()) - 0.04));
            position = position.add(offset);
        }
        // For sleep or affection, the partner is the recipient when this actor is slot 0,
        // otherwise the initiator. The eye is pushed outside the partner's head within their head
        // frame and moved only if the straight path there is clear of blocks.
        if (s.sleep != null || s.affection != null) {
            Player partner = p.level().getPlayerByUUID(a.slot == 0 ? s.recipient().id : s.initiator().id);
            if (partner instanceof AbstractClientPlayer other) {
                var otherActor = s.actor(other.getUUID());
                // This may re-prepare the same shared rig used for `p`, but `p`'s head matrix and
                // orientation were already read above, so the result is unaffected.
                var otherRig = prepare(other, s, time, partial);
                PoseStack frame = new PoseStack();
                Vec3 origin = s.target(otherActor, time, approach);
                worldTransform(frame, s.heading(otherActor, time, approach), scale(s, other, partial));
                frame.mulPose(otherRig.headMatrix());
                Vector3f safe = SceneEyeClearance.outsideHead(position.subtract(origin).toVector3f(),
                        frame.last().pose(), 0.065f, 0.12f);
                Vec3 next = origin.add(new Vec3(safe));
                BlockHitResult hit = p.level().clip(new ClipContext(position, next,
                        ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
                if (hit.getType() == HitResult.Type.MISS) position = next;
            }
        }
        return new Eye(position, SceneViewRotation.angles(orientation));
    }

    /**
     * Uses the vanilla pose with only the together layer and takes the position from
     * `TogetherClient` instead of the entity, matching the together branch of `render` without the
     * touch layers.
     */
    public static Eye togetherEye(AbstractClientPlayer p, SessionState s, float partial) {
        PlayerRenderer renderer = (PlayerRenderer) (Object) Minecraft.getInstance()
                .getEntityRenderDispatcher().getRenderer(p);
        Map<String, BoneTransform> pose = TogetherClient.pose(s, p,
                ordinaryPose(p, renderer.getModel(), partial), partial);
        var rig = model(p);
        rig.prepare(p, pose, partial, false);
        PoseStack stack = new PoseStack();
        worldTransform(stack, TogetherClient.yaw(s, p, partial), 0.9375f);
        stack.mulPose(rig.headMatrix());
        Matrix4f matrix = stack.last().pose();
        Vector3f eye = matrix.transformPosition(0, -0.25f, 0, new Vector3f());
        Quaternionf orientation = matrix.getUnnormalizedRotation(new Quaternionf()).rotateZ((float) Math.PI);
        return new Eye(TogetherClient.position(s, p, partial).add(eye.x, eye.y, eye.z),
                SceneViewRotation.angles(orientation));
    }

    /**
     * Runs when renderer layers are rebuilt. It drops the rigs so `model` recreates them, and
     * rebuilds the armor map. Each skin renderer gets an armor helper (drawn by hand, not added as
     * a layer), a breast layer and a hair layer; null renderers are skipped.
     */
    public static void register(EntityRenderersEvent.AddLayers event) {
        slim = null;
        wide = null;
        ARMOR.clear();
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                ARMOR.put(renderer, new AvatarArmorLayer(renderer, event.getEntityModels()));
                renderer.addLayer(new BreastLayer(renderer));
                renderer.addLayer(new PlayerHair.Layer(renderer));
            }
        }
    }

    /**
     * Runs as a vanilla layer, so it handles only players the rig is not drawing and only when
     * their appearance is enabled. Rig players get their chest from `render`.
     */
    private static final class BreastLayer extends RenderLayer<AbstractClientPlayer,
            PlayerModel<AbstractClientPlayer>> {
        private final PlayerRenderer renderer;

        BreastLayer(PlayerRenderer renderer) {
            super(renderer);
            this.renderer = renderer;
        }

        @Override
        public void render(PoseStack stack, MultiBufferSource buffers, int light,
                AbstractClientPlayer p, float limb, float speed, float partial,
                float age, float yaw, float pitch) {
            if (usesRig(p) || p.isInvisible() || p.isSpectator()
                    || !AppearanceClient.get(p.getUUID()).enabled)
                return;
            var rig = model(p);
            // An empty pose is enough because the torso is taken from the parent model. The stack
            // then moves into the body part's space, so the breasts and cover armor follow the
            // vanilla torso, and the finally block pops it.
            rig.prepare(p, Map.of(), partial, false);
            rig.setPlayerTorso(getParentModel().body);
            stack.pushPose();
            getParentModel().body.translateAndRotate(stack);
            try {
                rig.renderBreasts(stack, buffers.getBuffer(
                        RenderType.entityTranslucent(p.getSkin().texture())), light,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                AvatarArmorLayer armor = ARMOR.get(renderer);
                if (armor != null)
                    armor.draw(stack, buffers, light, p, rig, partial,
                            AvatarArmorLayer.Mode.COVER);
            } finally {
                stack.popPose();
            }
        }
    }

    private AvatarRenderer() {}
}
