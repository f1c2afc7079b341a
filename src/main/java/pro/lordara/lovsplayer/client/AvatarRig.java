/*
 * Poses and draws a player body model each frame. prepare builds body data from the player's
 * appearance and the scene rig, steps per-player physics at most once per game tick, and then
 * calls configure, which clears leftover state and applies the pose, shape, breast placement and
 * joint bridges. prepare then layers facial expression and head aim on top, taken from an active
 * scene clip or from touch reactions, and contact can add a touch response after that. The render
 * methods draw whatever was configured, so prepare has to run before them each frame.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.joml.Matrix4f;

import pro.lordara.lovsplayer.Actions;
import pro.lordara.lovsplayer.Appearance;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.TouchProfile;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.NpcAnimation;
import pro.lordara.lovsplayer.body.BodyPhysics;
import pro.lordara.lovsplayer.facial.FacialPose;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.BreastData;
import pro.lordara.lovsplayer.npc.ModelShapeData;
import pro.lordara.lovsplayer.npc.NpcBone;
import pro.lordara.lovsplayer.npc.RootPivot;

/**
 * Bones are set from a pose map in prepare rather than from vanilla animation; physics state lives
 * in a static map keyed by player, so it persists across frames and model instances.
 */
public final class AvatarRig extends SharedBodyModel<AbstractClientPlayer> {
    private static final BodyData SCENE = Appearance.sceneRig();
    /**
     * Weak keys let an entry go away once its player object is no longer referenced elsewhere;
     * clear() empties the map outright.
     */
    private static final Map<AbstractClientPlayer, PhysicsFrame> PHYSICS = new WeakHashMap<>();

    private static final class PhysicsFrame {
        final BodyPhysics value = new BodyPhysics();
        /**
         * Starts at Integer.MIN_VALUE so that it does not match tickCount, and the first prepare
         * for a player steps its physics.
         */
        int tick = Integer.MIN_VALUE;
    }

    /**
     * configure sets this to null, then prepare rebuilds it; it stays null when no facial source
     * applies.
     */
    FacialPose facialPose;

    public AvatarRig(boolean slim) {
        super(createLayer(slim).bakeRoot());
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        super.renderToBuffer(pose, strokeBuffer(pose, buffer), light, overlay, color);
    }

    /**
     * Empty: bones are posed through prepare and configure, not from the vanilla limb and head
     * arguments.
     */
    @Override
    public void setupAnim(AbstractClientPlayer entity, float moveLimb, float moveSpeed, float ageInTicks, float netHeadYaw, float headPitch) {}

    public static float sceneScale() { return SCENE.scale; }
    /**
     * Drops all stored physics, so each player starts again from a fresh BodyPhysics on its next
     * prepare.
     */
    public static void clear() { PHYSICS.clear(); }

    /**
     * Must run before rendering each frame. sceneAttachment selects the scene rig's shape and root
     * pivot; otherwise a default shape and the "center" pivot are used, while the pivot offsets
     * always come from the scene rig.
     */
    public void prepare(AbstractClientPlayer player, Map<String, BoneTransform> pose, float partial, boolean sceneAttachment) {
        BodyData data = new BodyData();
        data.breast = AppearanceClient.get(player.getUUID());
        data.slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        data.modelShape = sceneAttachment ? SCENE.modelShape : new ModelShapeData();
        data.rootPivot = sceneAttachment ? SCENE.rootPivot : "center";
        data.pivotX = SCENE.pivotX;
        data.pivotY = SCENE.pivotY;
        data.pivotZ = SCENE.pivotZ;
        // Physics advance at most once per game tick for each player.
        PhysicsFrame frame = PHYSICS.computeIfAbsent(player, key -> new PhysicsFrame());
        // Renders within one tick share a single step; breasts later blends the old and new values
        // by partial.
        if (frame.tick != player.tickCount) {
            frame.tick = player.tickCount;
            frame.value.tick(player, data, pose);
        }
        // configure clears facialPose and strokeDent, so every step below that sets them has to
        // come after this call.
        configure(data, pose, partial, frame.value,
                player.isModelPartShown(PlayerModelPart.HAT), player.isModelPartShown(PlayerModelPart.JACKET));
        // Must follow configure, which has just set headOuter from the hat setting.
        if (PlayerHair.active(player)) headOuter.visible = false;
        SessionState session = InteractionClient.forPlayer(player.getUUID());
        if (session != null && TouchProfile.DATA.facial.enabled) {
            facialPose = FacialPose.rest(TouchProfile.DATA.facial);
        }
        // Scene facial keys and head aim apply only during a scene action with no transition
        // running.
        if (session != null && Actions.scene(session.action) && session.transition == null) {
            SessionState.Actor actor = session.actor(player.getUUID());
            // Clip time starts 12 units after session time and is clamped at zero: a session time
            // of 20 samples the clip at 8, while 5 samples it at 0.
            float sceneTime = (float) Math.max(0.0,
                    session.time(player.level().getGameTime(), partial)
                            - 12.0);
            NpcAnimation.FaceKey clipFacial = actor.clip(session.action).original
                    .sampleFace(sceneTime, false);
            if (clipFacial != null) {
                // Expression keys only adjust an existing pose, so they have no effect when facial
                // expressions are disabled in the profile.
                if (facialPose != null && clipFacial.facialKey) {
                    facialPose = facialPose.expression(
                            clipFacial.smile, clipFacial.brow, clipFacial.squint);
                    if (clipFacial.manualMouth) {
                        // A manual mouth key rebuilds the pose from the clip's open value and
                        // keeps the smile, brow and squint that were just set.
                        facialPose = new FacialPose(
                                clipFacial.open, 1,
                                facialPose.smile(), facialPose.brow(), facialPose.squint());
                    }
                }
                if (clipFacial.aimHead) {
                    // While the first actor is joining, head aim ramps in by Clip.smooth over 12
                    // units of join time; in every other case it applies in full.
                    float entry = actor.slot == 0 && session.joining()
                            ? Clip.smooth(session.joinTime(player.level().getGameTime(), partial)
                            / 12.0) : 1;
                    // Clip yaw and pitch are in degrees and are converted to radians before the
                    // ramp scales them.
                    bones.get("head").yRot =
                            clipFacial.headYaw * Mth.DEG_TO_RAD * entry;
                    bones.get("head").xRot =
                            clipFacial.headPitch * Mth.DEG_TO_RAD * entry;
                }
            }
        }
        // Touch reactions run only when the player is not downed and either has no session or has
        // one that is not helping, sleeping or in affection; they then replace any scene facial
        // pose.
        if (DownedClient.get(player.getUUID()) == null
                && (session == null
                || (!session.helping
                && session.sleep == null
                && session.affection == null))
                && PlayerTouchReaction.active(player)) {
            // Built from the rest pose without the facial.enabled check that the scene branch
            // uses.
            FacialPose base = FacialPose.rest(
                    TouchProfile.DATA.facial);
            // The facial reaction is computed first and mouth contact is applied to its result;
            // the head motion below reads the finished pose.
            facialPose = PlayerTouchReaction.mouthContact(
                    player, partial,
                    PlayerTouchReaction.facial(
                            player, partial, base));
            PlayerTouchReaction.head(player, bones.get("head"),
                    partial, facialPose);
            PlayerTouchReaction.breast(player,
                    leftBreast, rightBreast, partial);
        }
        // Squint is raised to at least the positive smile times expressionLink times 0.24. A smile
        // of 0.5 with a link of 1 gives 0.12, so a squint of 0.05 becomes 0.12 while a squint of
        // 0.2 stays; a negative smile adds nothing.
        if (facialPose != null) {
            facialPose = facialPose.expression(
                    facialPose.smile(), facialPose.brow(),
                    Math.max(facialPose.squint(),
                            Math.max(0, facialPose.smile())
                                    * TouchProfile.DATA.facial.expressionLink
                                    * 0.24f));
        }
    }

    /**
     * Clears all per-render fields before posing, because the instance keeps values from its
     * previous call. The order of steps matters: breast placement reads the shape applied just
     * before it, and joint bridges run after pose, shape and breasts.
     */
    void configure(BodyData data, Map<String, BoneTransform> pose, float partial, BodyPhysics physics, boolean hat, boolean jacket) {
        strokeDent = null;
        facialPose = null;
        renderPartialTick = partial;
        currentSkinKey = "";
        currentSkinScale = 1;
        currentSkinLayers3d = false;
        currentModelShape = data.modelShape;
        currentBreastData = data.breast;
        continuousLimbs = true;
        // Slim skins get three-pixel-wide arms and others get four; the texture width follows the
        // geometry width.
        continuousArmWidth = data.slim ? 3 : 4;
        continuousArmTextureWidth = continuousArmWidth;
        setBuiltInGeometryHidden(false);
        // A custom torso hides the built-in body and chest and disables the waist joint.
        waistJointAllowed = !currentModelShape.hasCustomTorso();
        bodyBase.visible = chestBase.visible = !currentModelShape.hasCustomTorso();
        flatOuterParts.forEach(part -> part.visible = true);
        headOuter.visible = hat;
        // The flat body and chest overlays stay hidden; the adaptive chest overlay is used only
        // when breasts are enabled with their jacket option and the jacket layer is shown.
        bodyOuter.visible = chestOuter.visible = false;
        adaptiveChestOuter = data.breast.enabled && data.breast.jacket && jacket;
        applyPose(pose, false, RootPivot.byId(data.rootPivot), data.pivotX, data.pivotY, data.pivotZ);
        applyModelShape(data);
        breasts(data.breast, physics, partial, jacket);
        applyJointBridges();
    }

    /**
     * Places the two breast parts relative to the torso from appearance data, adding interpolated
     * physics bounce to pitch and sway to roll.
     */
    private void breasts(BreastData b, BodyPhysics physics, float partial, boolean jacket) {
        rightBreast.visible = leftBreast.visible = b.enabled;
        rightBreastJacket.visible = leftBreastJacket.visible = b.jacket && jacket;
        // Each value blends the previous-tick and current-tick physics by partial; with physics
        // off all four are zero, which leaves the static pose.
        float lb = b.physics ? Mth.lerp(partial, physics.breastBounceO, physics.breastBounce) : 0f;
        float rb = b.physics ? Mth.lerp(partial, physics.breastBounceRO, physics.breastBounceR) : 0f;
        float ls = b.physics ? Mth.lerp(partial, physics.breastSwayO, physics.breastSway) : 0f;
        float rs = b.physics ? Mth.lerp(partial, physics.breastSwayRO, physics.breastSwayR) : 0f;
        // The width factor lies a quarter of the way from torso width toward waist width, divided
        // by 8. A torso of 8 and a waist of 6 give 7.5 / 8 = 0.9375, so a separation of 2 puts the
        // parts at x ±1.875 and scales their width by 0.9375.
        float lateral = Mth.lerp(0.25f, currentModelShape.torsoWidth, currentModelShape.waistWidth) / 8f;
        rightBreast.x = -b.separation * lateral;
        leftBreast.x = b.separation * lateral;
        // Height and depth push the parts up and forward from fixed bases of -4.5 and -2.
        rightBreast.y = leftBreast.y = -4.5f - b.height;
        rightBreast.z = leftBreast.z = -2f - b.depth;
        // Angles stay in degrees until here: the base rotation is subtracted, then per-side pitch
        // and bounce are added.
        rightBreast.xRot = (-b.rotation + b.rightPitch + rb) * Mth.DEG_TO_RAD;
        leftBreast.xRot = (-b.rotation + b.leftPitch + lb) * Mth.DEG_TO_RAD;
        rightBreast.yRot = b.rightYaw * Mth.DEG_TO_RAD;
        leftBreast.yRot = b.leftYaw * Mth.DEG_TO_RAD;
        rightBreast.zRot = (b.rightRoll + rs) * Mth.DEG_TO_RAD;
        leftBreast.zRot = (b.leftRoll + ls) * Mth.DEG_TO_RAD;
        rightBreast.xScale = leftBreast.xScale = lateral;
        rightBreast.yScale = leftBreast.yScale = 1;
        // Depth scale is divided by 4, while height scale is fixed at 1.
        rightBreast.zScale = leftBreast.zScale = b.depthScale() / 4f;
    }

    public void renderBreasts(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        renderBreastGeometry(pose, buffer, light, overlay, -1);
    }

    /**
     * Every argument switches on left, selecting the left or right arm and forearm bones together
     * with the matching numeric arguments.
     */
    public void renderHeldArm(PoseStack pose, VertexConsumer buffer, int light, int overlay, boolean left) {
        renderContinuousLimb(pose, buffer, left ? NpcBone.LEFT_ARM : NpcBone.RIGHT_ARM,
                left ? NpcBone.LEFT_FOREARM : NpcBone.RIGHT_FOREARM,
                true, !left, left ? 32 : 40, left ? 48 : 16,
                left ? 48 : 40, left ? 48 : 32, light, overlay, 0xffffffff);
    }

    public void hideHead(boolean hidden) { bones.get("head").visible = !hidden; }

    /**
     * Call after prepare, because configure clears strokeDent and facialPose, and the face
     * reaction runs only when prepare left a pose; a null contact leaves the model untouched.
     */
    public void contact(SceneTouchRuntime contact, int seed) {
        if (contact == null) return;
        strokeDent = contact.stroke;
        contact.reaction.apply(rightBreast, leftBreast);
        // Head and face reactions need auto expressions enabled, while the breast reaction above
        // always applies.
        if (TouchProfile.DATA.facial.autoExpressions) {
            contact.reaction.head(bones.get("head"),
                    TouchProfile.DATA.facial.headMotion, seed);
            if (facialPose != null) {
                facialPose = contact.reaction.face(facialPose,
                        TouchProfile.DATA.facial.emotionStrength, seed);
            }
        }
    }

    /**
     * Built on a fresh stack, so the result is the head bone's transform from the model origin; it
     * is copied so that it does not change with the stack.
     */
    public Matrix4f headMatrix() {
        PoseStack pose = new PoseStack();
        translateToBone(NpcBone.HEAD, pose);
        return new Matrix4f(pose.last().pose());
    }

    public void setPlayerTorso(ModelPart body) {
        // Zeroes root translation and rotation plus body and chest rotation, and leaves limb and
        // head rotations as posed.
        root.x = root.y = root.z = root.zRot = root.yRot = root.xRot = 0;
        ModelPart torso = bones.get("body");
        torso.zRot = torso.yRot = torso.xRot = 0;
        ModelPart chest = bones.get("chest");
        chest.zRot = chest.yRot = chest.xRot = 0;
    }
}
