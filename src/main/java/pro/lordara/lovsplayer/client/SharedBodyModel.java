/*
 * Builds, poses and draws a humanoid NPC body model for Minecraft. createLayer bakes a part tree:
 * body, chest and head, arms and legs split into upper and lower segments, joint bridges, and
 * empty breast anchors. The constructor maps each bone by id and records its baked pivot. Posing
 * helpers reset the bones from those pivots, then add pose, walk, door and shape changes in a
 * fixed order. renderToBuffer applies the editor preview mask, draws the part tree or a
 * continuous-limb variant, then emits hand-built quads for torso, seams, breasts and head
 * decorations. Fields such as currentModelShape, currentBreastData and the skin key hold the
 * per-render state, and are not assigned in this class beyond their initial values.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.adornments.AdornmentFrame;
import pro.lordara.lovsplayer.adornments.AdornmentProject;
import pro.lordara.lovsplayer.body.BodyRuntime;
import pro.lordara.lovsplayer.body.SurfaceDent;
import pro.lordara.lovsplayer.body.TorsoContact;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.BreastData;
import pro.lordara.lovsplayer.npc.HeadDecorationData;
import pro.lordara.lovsplayer.npc.ModelShapeData;
import pro.lordara.lovsplayer.npc.NpcBone;
import pro.lordara.lovsplayer.npc.NpcEquipment;
import pro.lordara.lovsplayer.npc.RootPivot;

/**
 * Shared humanoid body model: the bone hierarchy, its layer definition, posing helpers and the
 * custom torso, breast and head decoration geometry drawn on top of the model parts.
 */
public abstract class SharedBodyModel<T extends Entity> extends EntityModel<T> {

    /**
     * Both fixed layer ids use the same "npc" model id and differ only in layer name.
     */
    public static final ModelLayerLocation LAYER_WIDE = new ModelLayerLocation(BodyRuntime.id("npc"), "wide");
    public static final ModelLayerLocation LAYER_SLIM = new ModelLayerLocation(BodyRuntime.id("npc"), "slim");
    /** Number of baked arm widths: 2..4 pixels in quarter-pixel steps. */
    public static final int ARM_WIDTH_STEPS = 9;
    /**
     * One layer id per baked arm width; slot i holds the width armWidthForIndex(i), so
     * armWidthIndex picks the slot for a requested width.
     */
    public static final ModelLayerLocation[] ARM_WIDTH_LAYERS = new ModelLayerLocation[ARM_WIDTH_STEPS];

    static {
        // Layer names count up by two from the first slot: index 0 is "arm_20" and index 8 is
        // "arm_36".
        for (int i = 0; i < ARM_WIDTH_STEPS; i++)
            ARM_WIDTH_LAYERS[i] = new ModelLayerLocation(BodyRuntime.id("npc"), "arm_" + (20 + i * 2));
    }

    /**
     * Snaps a width in pixels to the nearest quarter step above 2, then clamps it to the 9 slots.
     * For example, 3.1 gives round(4.4) = 4 and 3.13 gives round(4.52) = 5. Any width at or below
     * 2 gives 0, and any width at or above 4 gives 8.
     */
    public static int armWidthIndex(float width) {
        return Mth.clamp(Math.round((width - 2f) * 4f), 0, ARM_WIDTH_STEPS - 1);
    }

    /**
     * Inverse of armWidthIndex, with out-of-range indexes clamped first: index 4 gives 2 + 4 *
     * 0.25 = 3.0, and index 12 acts as 8, giving 4.0.
     */
    public static float armWidthForIndex(int index) {
        return 2f + Mth.clamp(index, 0, ARM_WIDTH_STEPS - 1) * 0.25f;
    }

    /**
     * Shared transform used for any bone that has no entry in a pose map, or when the whole map is
     * null.
     */
    protected static final BoneTransform IDENTITY = new BoneTransform();
    /** Head scale applied in child mode. */
    protected static final float CHILD_HEAD_SCALE = 1.45f;

    /**
     * Key for SkinCache lookups of the waist profile and its holes; the empty default is passed
     * through unchanged.
     */
    protected String currentSkinKey = "";
    /**
     * When true, the flat chest outer and flat breast jackets are skipped, and the jacket front
     * and adornment box reach further out.
     */
    protected boolean currentSkinLayers3d;
    /**
     * Breast settings read by the breast drawing, the chest-outer cut-outs and the adornment
     * boxes; null means no breast geometry data.
     */
    protected BreastData currentBreastData;
    protected List<HeadDecorationData> decorations = List.of();
    protected NpcEquipment sampledGear;
    /**
     * Skin texels per model pixel; every per-texel loop passes it through
     * BreastData.safePixelScale before use.
     */
    protected int currentSkinScale = 1;
    protected boolean waistJointAllowed;
    /**
     * Optional body proportions; null means the default 8-pixel torso and 4-pixel limb depth
     * throughout the drawing helpers.
     */
    protected ModelShapeData currentModelShape;
    protected float renderPartialTick = 0f;
    /**
     * The vector passed in is copied component by component, so the caller may reuse its own
     * instance.
     */
    protected final Vector3f gazeTarget = new Vector3f();
    public void setGazeTarget(Vector3f v) { gazeTarget.set(v); }

    /** The gaze target expressed in the local frame of the given head pose. */
    public Vector3f gazeTargetInHead(PoseStack headStack) {
        // Copies the head matrix before inverting it, so the caller's stack is unchanged. It also
        // copies the target, so gazeTarget keeps its world value. The result is in the units of
        // that head pose.
        return new Matrix4f(headStack.last().pose()).invert().transformPosition(new Vector3f(gazeTarget));
    }

    public void setRenderPartialTick(float partialTick) {
        // Keeps the partial tick inside 0..1, so 1.3 is stored as 1 and -0.2 as 0.
        renderPartialTick = Math.max(0f, Math.min(1f, partialTick));
    }

    protected final ModelPart root;
    /**
     * Switches drawing to renderContinuousRig and stops applyModelShape from scaling arm depth.
     * sceneTouchSupported also requires it.
     */
    protected boolean continuousLimbs;
    /**
     * Geometric arm width in pixels used by the continuous limb mesh, the adornment boxes and the
     * stroke guard rings.
     */
    protected float continuousArmWidth = 3f;
    /**
     * Width handed to the continuous limb mesh as its texture width, separate from the geometric
     * width above.
     */
    protected float continuousArmTextureWidth = 3f;
    /**
     * Keyed by NpcBone id and includes the root, so every posing loop also resets the root.
     */
    protected final Map<String, ModelPart> bones = new HashMap<>();
    /**
     * Outer layers of body, chest and head, collected in the constructor.
     */
    protected final List<ModelPart> flatOuterParts = new ArrayList<>();

    /** Editor preview mask, one bit per entry of AdornmentProject.BONES; 0 draws everything. */
    public int previewHiddenParts;

    /**
     * Returns null for a bone that has no part in the map.
     */
    public ModelPart bonePart(NpcBone bone) { return bones.get(bone.id); }

    /**
     * Linear search over AdornmentProject.BONES: the bit number is the bone's position in that
     * array. A name missing from the array is never hidden.
     */
    public boolean previewHidden(String bone) {
        for (int i = 0; i < AdornmentProject.BONES.length; i++)
            if (AdornmentProject.BONES[i].equals(bone))
                return (previewHiddenParts & (1 << i)) != 0;
        return false;
    }

    /**
     * Runs the draw with the preview mask applied and restores every touched part afterwards.
     * Hiding the body or chest also hides the waist joint; for those two bones only their
     * own geometry is skipped so that children keep drawing.
     */
    public void withPreviewVisibility(Runnable draw) {
        // No mask means no backup map and no flag changes, so the common path costs nothing.
        if (previewHiddenParts == 0) { draw.run(); return; }
        // Keyed by object identity and filled before each change, so the finally block can put
        // back exactly what it found.
        IdentityHashMap<ModelPart, boolean[]> backup = new IdentityHashMap<>();
        // 0b110 tests bits 1 and 2, the two torso entries handled specially in the loop. The joint
        // is saved and hidden once, before the loop.
        if ((previewHiddenParts & 0b110) != 0) {
            backup.put(waistJoint, new boolean[] { waistJoint.visible, waistJoint.skipDraw });
            waistJoint.visible = false;
        }
        for (int bit = 0; bit < AdornmentProject.BONES.length; bit++) {
            if ((previewHiddenParts & (1 << bit)) == 0) continue;
            String bone = AdornmentProject.BONES[bit];
            // Bits 11 and 12 address the breast anchors, which are not bones. Every other entry is
            // looked up as an NpcBone id, so BONES entries 0..10 must be valid ids.
            ModelPart part = bit == 11 ? rightBreast : bit == 12 ? leftBreast : bonePart(NpcBone.byId(bone));
            backup.put(part, new boolean[] { part.visible, part.skipDraw });
            // skipDraw skips only a part's own cubes while its children still draw, whereas
            // visible=false drops the whole subtree. The torso bones own no cubes, so their base
            // and outer children are skipped as well, and the head and arms above stay drawn.
            if (bit == 1 || bit == 2) {
                part.skipDraw = true;
                for (String name : new String[] { "base", "outer" }) {
                    ModelPart layer = part.getChild(name);
                    backup.put(layer, new boolean[] { layer.visible, layer.skipDraw });
                    layer.skipDraw = true;
                }
            } else part.visible = false;
        }
        // The finally block restores every saved flag even when the draw throws, so a failed frame
        // cannot leave parts hidden.
        try {
            draw.run();
        } finally {
            backup.forEach((part, old) -> {
                part.visible = old[0];
                part.skipDraw = old[1];
            });
        }
    }

    /** Default pivot position of every bone, captured at construction. */
    protected final Map<String, float[]> defaults = new HashMap<>();
    /**
     * Breast anchors carry no cubes; their visible and skipDraw flags only act as switches for the
     * hand-drawn breast and jacket geometry.
     */
    protected final ModelPart rightBreast;
    protected final ModelPart leftBreast;
    protected final ModelPart rightBreastJacket;
    protected final ModelPart leftBreastJacket;
    /**
     * Kept hidden by applyJointBridges; the preview mask still backs it up and restores it.
     */
    protected final ModelPart waistJoint;
    protected final ModelPart rightElbowJoint;
    protected final ModelPart leftElbowJoint;
    protected final ModelPart rightKneeJoint;
    protected final ModelPart leftKneeJoint;
    /**
     * Held directly so that the dent pass, the preview mask and the hiding helper can toggle
     * single torso layers.
     */
    protected final ModelPart bodyBase;
    protected final ModelPart bodyOuter;
    protected final ModelPart chestBase;
    protected final ModelPart chestOuter;
    protected final ModelPart headOuter;
    /**
     * When true, the flat chest outer leaves out the texels the breast covers, so the breast and
     * its jacket show through.
     */
    protected boolean adaptiveChestOuter;
    /**
     * Same values as the breast anchor offset that createLayer bakes into the chest.
     */
    protected static final float BREAST_Y = -4.5f;
    protected static final float BREAST_Z = -2f;

    /**
     * Expects the exact part tree from createLayer; ModelPart.getChild throws when a name is
     * missing, so renaming a part there breaks construction here.
     */
    public SharedBodyModel(ModelPart root) {
        this.root = root;
        // The root goes into the bone map with the other bones, so its baked offset is also reset
        // by applyPose.
        bones.put(NpcBone.ROOT.id, root);
        ModelPart body = root.getChild(NpcBone.BODY.id);
        bodyBase = body.getChild("base");
        bodyOuter = body.getChild("outer");
        ModelPart chest = body.getChild(NpcBone.CHEST.id);
        waistJoint = body.getChild("waist_joint");
        chestBase = chest.getChild("base");
        chestOuter = chest.getChild("outer");
        bones.put(NpcBone.BODY.id, body);
        bones.put(NpcBone.CHEST.id, chest);
        bones.put(NpcBone.HEAD.id, chest.getChild(NpcBone.HEAD.id));
        // Head outer layer, looked up through the map entry just added for the head.
        headOuter = bones.get(NpcBone.HEAD.id).getChild("outer");
        ModelPart rArm = chest.getChild(NpcBone.RIGHT_ARM.id);
        ModelPart lArm = chest.getChild(NpcBone.LEFT_ARM.id);
        // Elbow and knee joints are siblings of the lower segments, not their parents, so the
        // lower segment's own rotation is what applyJointBridges halves.
        rightElbowJoint = rArm.getChild("elbow_joint");
        leftElbowJoint = lArm.getChild("elbow_joint");
        bones.put(NpcBone.RIGHT_ARM.id, rArm);
        bones.put(NpcBone.LEFT_ARM.id, lArm);
        bones.put(NpcBone.RIGHT_FOREARM.id, rArm.getChild(NpcBone.RIGHT_FOREARM.id));
        bones.put(NpcBone.LEFT_FOREARM.id, lArm.getChild(NpcBone.LEFT_FOREARM.id));
        ModelPart rLeg = root.getChild(NpcBone.RIGHT_LEG.id);
        ModelPart lLeg = root.getChild(NpcBone.LEFT_LEG.id);
        rightKneeJoint = rLeg.getChild("knee_joint");
        leftKneeJoint = lLeg.getChild("knee_joint");
        bones.put(NpcBone.RIGHT_LEG.id, rLeg);
        bones.put(NpcBone.LEFT_LEG.id, lLeg);
        bones.put(NpcBone.RIGHT_SHIN.id, rLeg.getChild(NpcBone.RIGHT_SHIN.id));
        bones.put(NpcBone.LEFT_SHIN.id, lLeg.getChild(NpcBone.LEFT_SHIN.id));
        flatOuterParts.add(body.getChild("outer"));
        flatOuterParts.add(chest.getChild("outer"));
        flatOuterParts.add(headOuter);
        rightBreast = chest.getChild("right_breast");
        leftBreast = chest.getChild("left_breast");
        rightBreastJacket = rightBreast.getChild("right_breast_jacket");
        leftBreastJacket = leftBreast.getChild("left_breast_jacket");
        // Captured after every bone is in the map; a bone added after this line would have no
        // default pivot, and applyPose would fail on it.
        bones.forEach((k, v) -> defaults.put(k, new float[] { v.x, v.y, v.z }));
    }

    /** Slim layers use 3-pixel arms, wide layers 4-pixel arms. */
    public static LayerDefinition createLayer(boolean slim) { return createLayer(slim ? 3f : 4f); }

    /**
     * Lengths are in pixels. Body and chest are each 6 pixels tall, and each limb is two 7-pixel
     * segments overlapping by 2 pixels, so each whole is 12 pixels like the standard player
     * layout.
     */
    public static LayerDefinition createLayer(float requestedArmWidth) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeDeformation none = CubeDeformation.NONE;
        // outer inflates the second skin layer by 0.25 on every axis. overlap pulls the lower
        // segments in by 0.02 on x and z so they sit inside the upper segment where the two boxes
        // overlap.
        CubeDeformation outer = new CubeDeformation(0.25f);
        CubeDeformation overlap = new CubeDeformation(-0.02f, 0.0f, -0.02f);
        CubeDeformation overlapOuter = new CubeDeformation(0.23f, 0.25f, 0.23f);
        CubeDeformation torsoOuter = new CubeDeformation(0.25f, 0.0f, 0.25f);
        // Joint bridges shrink twice as much as the segments, so a straight limb hides them
        // inside.
        CubeDeformation joint = new CubeDeformation(-0.04f, 0.0f, -0.04f);
        CubeDeformation jointOuter = new CubeDeformation(0.20f, 0.20f, 0.20f);
        // The body has neither UP nor DOWN faces, the chest lacks UP, and the joints lack both;
        // renderPelvisBottom supplies the missing body bottom.
        EnumSet<Direction> bodyFaces = EnumSet.allOf(Direction.class);
        bodyFaces.remove(Direction.DOWN);
        bodyFaces.remove(Direction.UP);
        EnumSet<Direction> chestFaces = EnumSet.allOf(Direction.class);
        chestFaces.remove(Direction.UP);
        EnumSet<Direction> jointFaces = EnumSet.allOf(Direction.class);
        jointFaces.remove(Direction.UP);
        jointFaces.remove(Direction.DOWN);

        // Body pivot at y 12 with a box from -6 to 0, so the body spans 6..12 in root space. The
        // chest pivot at -6 puts the chest at 0..6 and the head pivot at 0.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0, 12, 0));
        // Texture offset (16,22) puts the body front at rows 26..32, the lower half of the
        // standard torso front. The chest at (16,16) takes rows 20..26, so the two boxes split one
        // 12-row image.
        body.addOrReplaceChild("base", CubeListBuilder.create().texOffs(16, 22)
                .addBox(-4, -6, -2, 8, 6, 4, bodyFaces), PartPose.ZERO);
        body.addOrReplaceChild("outer", CubeListBuilder.create().texOffs(16, 38)
                .addBox(-4, -6, -2, 8, 6, 4, torsoOuter), PartPose.ZERO);

        // The waist bridge straddles the seam at body y -6. Its texture offset (16,21) gives front
        // rows 25..27, which cross the chest/body boundary at row 26.
        PartDefinition waistJoint = body.addOrReplaceChild("waist_joint", CubeListBuilder.create()
                .texOffs(16, 21).addBox(-4, -1, -2, 8, 2, 4, joint), PartPose.offset(0, -6, 0));
        waistJoint.addOrReplaceChild("outer", CubeListBuilder.create()
                .texOffs(16, 37).addBox(-4, -1, -2, 8, 2, 4, jointOuter), PartPose.ZERO);

        PartDefinition chest = body.addOrReplaceChild("chest", CubeListBuilder.create(),
                PartPose.offset(0, -6, 0));
        chest.addOrReplaceChild("base", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4, -6, -2, 8, 6, 4, chestFaces), PartPose.ZERO);
        // Outer torso texture offsets give front rows 36..42 for the chest and 42..48 for the
        // body, the rows the hand-drawn outer shell also uses.
        chest.addOrReplaceChild("outer", CubeListBuilder.create().texOffs(16, 32)
                .addBox(-4, -6, -2, 8, 6, 4, torsoOuter), PartPose.ZERO);
        PartDefinition head = chest.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, none), PartPose.offset(0, -6, 0));
        head.addOrReplaceChild("outer", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, new CubeDeformation(0.5f)), PartPose.ZERO);

        // rArmX keeps the right arm's inner face at x 1 whatever the width, and the left arm
        // always starts at -1. With pivots at ±5, both inner faces lie on the torso sides at ±4,
        // and narrower arms lose width on the outside.
        float armW = Mth.clamp(requestedArmWidth, 2f, 4f);
        float rArmX = 1f - armW;
        // narrower arms sit lower on the shoulder
        float armY = 4f - armW * 0.5f;
        PartDefinition rArm = chest.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(40, 16).addBox(rArmX, -2f, -2f, armW, 7, 4, none),
                PartPose.offset(-5, armY - 6, 0f));
        rArm.addOrReplaceChild("outer", CubeListBuilder.create()
                .texOffs(40, 32).addBox(rArmX, -2f, -2f, armW, 7, 4, outer),
                PartPose.ZERO);
        // Empty placeholders; setBuiltInGeometryHidden looks them up by name, so they must keep
        // existing even without cubes.
        rArm.addOrReplaceChild("shoulder_fill", CubeListBuilder.create(), PartPose.ZERO);
        rArm.addOrReplaceChild("shoulder_fill_outer", CubeListBuilder.create(), PartPose.ZERO);
        // Centred on the forearm pivot at y 4, 1.1 tall and inset 0.2 on x and 0.45 on z, so it
        // fills the gap only when the forearm bends.
        PartDefinition rElbow = rArm.addOrReplaceChild("elbow_joint", CubeListBuilder.create()
                .texOffs(40, 21).addBox(rArmX + 0.2f, -0.55f, -1.55f, armW - 0.4f, 1.1f, 3.1f, jointFaces),
                PartPose.offset(0f, 4f, 0f));
        rElbow.addOrReplaceChild("outer", CubeListBuilder.create(), PartPose.ZERO);
        // The forearm pivot sits at arm y 4 and its box starts at -1, so it overlaps the arm's
        // last 2 pixels. Its texture offset (40,21) starts 5 rows below the arm's (40,16) for the
        // same reason.
        PartDefinition rForearm = rArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                .texOffs(40, 21).addBox(rArmX, -1f, -2f, armW, 7, 4, overlap),
                PartPose.offset(0f, 4f, 0f));
        rForearm.addOrReplaceChild("outer", CubeListBuilder.create()
                .texOffs(40, 37).addBox(rArmX, -1f, -2f, armW, 7, 4, overlapOuter),
                PartPose.ZERO);
        PartDefinition lArm = chest.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(32, 48).addBox(-1f, -2f, -2f, armW, 7, 4, none),
                PartPose.offset(5, armY - 6, 0f));
        lArm.addOrReplaceChild("outer", CubeListBuilder.create()
                .texOffs(48, 48).addBox(-1f, -2f, -2f, armW, 7, 4, outer),
                PartPose.ZERO);
        lArm.addOrReplaceChild("shoulder_fill", CubeListBuilder.create(), PartPose.ZERO);
        lArm.addOrReplaceChild("shoulder_fill_outer", CubeListBuilder.create(), PartPose.ZERO);
        // The left elbow starts at -0.8, the left arm's -1 plus the same 0.2 inset the right elbow
        // uses.
        PartDefinition lElbow = lArm.addOrReplaceChild("elbow_joint", CubeListBuilder.create()
                .texOffs(32, 53).addBox(-0.8f, -0.55f, -1.55f, armW - 0.4f, 1.1f, 3.1f, jointFaces),
                PartPose.offset(0f, 4f, 0f));
        lElbow.addOrReplaceChild("outer", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition lForearm = lArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                .texOffs(32, 53).addBox(-1f, -1f, -2f, armW, 7, 4, overlap),
                PartPose.offset(0f, 4f, 0f));
        lForearm.addOrReplaceChild("outer", CubeListBuilder.create()
                .texOffs(48, 53).addBox(-1f, -1f, -2f, armW, 7, 4, overlapOuter),
                PartPose.ZERO);

        // Leg pivots at x ±1.9 and y 12, the body's bottom; each shin pivots at leg y 6 and starts
        // at -1, so the two segments together reach y 12 of leg space.
        PartDefinition rLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-2, 0, -2, 4, 7, 4, none), PartPose.offset(-1.9f, 12, 0));
        rLeg.addOrReplaceChild("outer", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-2, 0, -2, 4, 7, 4, outer),
                PartPose.ZERO);
        rLeg.addOrReplaceChild("hip_fill", CubeListBuilder.create(), PartPose.ZERO);
        rLeg.addOrReplaceChild("hip_fill_outer", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition rKnee = rLeg.addOrReplaceChild("knee_joint", CubeListBuilder.create()
                .texOffs(0, 21).addBox(-1.55f, -0.55f, -1.55f, 3.1f, 1.1f, 3.1f, jointFaces),
                PartPose.offset(0f, 6f, 0f));
        rKnee.addOrReplaceChild("outer", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition rShin = rLeg.addOrReplaceChild("right_shin", CubeListBuilder.create()
                .texOffs(0, 21).addBox(-2, -1, -2, 4, 7, 4, overlap),
                PartPose.offset(0f, 6f, 0f));
        rShin.addOrReplaceChild("outer", CubeListBuilder.create()
                .texOffs(0, 37).addBox(-2, -1, -2, 4, 7, 4, overlapOuter),
                PartPose.ZERO);
        PartDefinition lLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(16, 48).addBox(-2, 0, -2, 4, 7, 4, none), PartPose.offset(1.9f, 12, 0));
        lLeg.addOrReplaceChild("outer", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-2, 0, -2, 4, 7, 4, outer),
                PartPose.ZERO);
        lLeg.addOrReplaceChild("hip_fill", CubeListBuilder.create(), PartPose.ZERO);
        lLeg.addOrReplaceChild("hip_fill_outer", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition lKnee = lLeg.addOrReplaceChild("knee_joint", CubeListBuilder.create()
                .texOffs(16, 53).addBox(-1.55f, -0.55f, -1.55f, 3.1f, 1.1f, 3.1f, jointFaces),
                PartPose.offset(0f, 6f, 0f));
        lKnee.addOrReplaceChild("outer", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition lShin = lLeg.addOrReplaceChild("left_shin", CubeListBuilder.create()
                .texOffs(16, 53).addBox(-2, -1, -2, 4, 7, 4, overlap),
                PartPose.offset(0f, 6f, 0f));
        lShin.addOrReplaceChild("outer", CubeListBuilder.create()
                .texOffs(0, 53).addBox(-2, -1, -2, 4, 7, 4, overlapOuter),
                PartPose.ZERO);

        // Empty breast anchors; their geometry is emitted by renderBreastGeometry.
        PartDefinition rBreast = chest.addOrReplaceChild("right_breast", CubeListBuilder.create(), PartPose.offset(0f, BREAST_Y, BREAST_Z));
        rBreast.addOrReplaceChild("right_breast_jacket", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition lBreast = chest.addOrReplaceChild("left_breast", CubeListBuilder.create(), PartPose.offset(0f, BREAST_Y, BREAST_Z));
        lBreast.addOrReplaceChild("left_breast_jacket", CubeListBuilder.create(), PartPose.ZERO);
        // All texture offsets above assume a 64x64 skin.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Skips drawing of every built-in cuboid (bones, layers, joints, fills and breast anchors). */
    protected void setBuiltInGeometryHidden(boolean hidden) {
        // Bones first, then every named non-bone part. Only skipDraw changes, so visibility and
        // the hand-drawn extras are unaffected.
        bones.values().forEach(part -> part.skipDraw = hidden);
        ModelPart[] parts = {
                bodyBase, bodyOuter, chestBase, chestOuter, headOuter, waistJoint, waistJoint.getChild("outer"),
                rightElbowJoint, rightElbowJoint.getChild("outer"), leftElbowJoint, leftElbowJoint.getChild("outer"),
                rightKneeJoint, rightKneeJoint.getChild("outer"), leftKneeJoint, leftKneeJoint.getChild("outer"),
                rightBreast, leftBreast, rightBreastJacket, leftBreastJacket,
                bones.get(NpcBone.RIGHT_ARM.id).getChild("outer"), bones.get(NpcBone.LEFT_ARM.id).getChild("outer"),
                bones.get(NpcBone.RIGHT_ARM.id).getChild("shoulder_fill"),
                bones.get(NpcBone.RIGHT_ARM.id).getChild("shoulder_fill_outer"),
                bones.get(NpcBone.LEFT_ARM.id).getChild("shoulder_fill"),
                bones.get(NpcBone.LEFT_ARM.id).getChild("shoulder_fill_outer"),
                bones.get(NpcBone.RIGHT_FOREARM.id).getChild("outer"),
                bones.get(NpcBone.LEFT_FOREARM.id).getChild("outer"),
                bones.get(NpcBone.RIGHT_LEG.id).getChild("outer"), bones.get(NpcBone.LEFT_LEG.id).getChild("outer"),
                bones.get(NpcBone.RIGHT_LEG.id).getChild("hip_fill"),
                bones.get(NpcBone.RIGHT_LEG.id).getChild("hip_fill_outer"),
                bones.get(NpcBone.LEFT_LEG.id).getChild("hip_fill"),
                bones.get(NpcBone.LEFT_LEG.id).getChild("hip_fill_outer"),
                bones.get(NpcBone.RIGHT_SHIN.id).getChild("outer"), bones.get(NpcBone.LEFT_SHIN.id).getChild("outer")
        };
        // Null entries are passed over, so the loop only needs the named parts that resolve.
        for (ModelPart part : parts) if (part != null) part.skipDraw = hidden;
    }

    /**
     * Adds to positions and multiplies scales, so it must run after applyPose has reset the bones;
     * calling it twice on the same pose doubles the shift. normalize() changes the shape object
     * itself before any field is read.
     */
    protected void applyModelShape(BodyData data) {
        if (data.modelShape == null) return;
        data.modelShape.normalize();
        // Arm depth is relative to the baked 4-pixel depth: a depth of 3 gives zScale 0.75.
        // Continuous limbs take the depth directly in renderContinuousLimb, so the scale is
        // skipped for them.
        float armDepthScale = data.modelShape.armDepth / 4f;
        ModelPart rightArm = bones.get(NpcBone.RIGHT_ARM.id);
        ModelPart leftArm = bones.get(NpcBone.LEFT_ARM.id);
        if (rightArm != null) {
            rightArm.y -= data.modelShape.armPivotHeight;
            // t is the arm pivot's height within the chest, 0 at its top (-6) and 1 at the waist
            // (0). The arm moves outward by half the torso width there beyond 8. For example,
            // pivot -4 gives t = 1/3; torso 10 and waist 8 give 9.33 wide, so the arm moves 0.67
            // out.
            float t = Mth.clamp((rightArm.y + 6f) / 6f, 0f, 1f);
            float widthAtAxis = lerp(t, data.modelShape.torsoWidth, data.modelShape.waistWidth);
            rightArm.x -= (widthAtAxis - 8f) * 0.5f;
            if (!continuousLimbs) rightArm.zScale *= armDepthScale;
        }
        if (leftArm != null) {
            leftArm.y -= data.modelShape.armPivotHeight;
            float t = Mth.clamp((leftArm.y + 6f) / 6f, 0f, 1f);
            float widthAtAxis = lerp(t, data.modelShape.torsoWidth, data.modelShape.waistWidth);
            leftArm.x += (widthAtAxis - 8f) * 0.5f;
            if (!continuousLimbs) leftArm.zScale *= armDepthScale;
        }
        ModelPart head = bones.get(NpcBone.HEAD.id);
        if (head == null) return;
        // Multiplies the current head scale, so in child mode the result is CHILD_HEAD_SCALE times
        // the shape factor.
        head.xScale *= data.modelShape.headWidth;
        head.yScale *= data.modelShape.headHeight;
        head.zScale *= data.modelShape.headDepth;
    }

    /** Joints rotate by half of their moving part and are shown only when bent by more than 7 degrees. */
    protected void applyJointBridges() {
        // Must run after posing, since it reads the lower segments' rotations; those are relative
        // to the upper segment, so half of them sets the bridge midway through the bend.
        ModelPart chest = bones.get(NpcBone.CHEST.id);
        halfRotation(waistJoint, chest);
        waistJoint.visible = false; // the waist seam is drawn by renderWaistConnector instead
        ModelPart rightForearm = bones.get(NpcBone.RIGHT_FOREARM.id);
        ModelPart leftForearm = bones.get(NpcBone.LEFT_FOREARM.id);
        ModelPart rightShin = bones.get(NpcBone.RIGHT_SHIN.id);
        ModelPart leftShin = bones.get(NpcBone.LEFT_SHIN.id);
        halfRotation(rightElbowJoint, rightForearm);
        halfRotation(leftElbowJoint, leftForearm);
        halfRotation(rightKneeJoint, rightShin);
        halfRotation(leftKneeJoint, leftShin);
        rightElbowJoint.visible = jointIsBent(rightForearm);
        leftElbowJoint.visible = jointIsBent(leftForearm);
        rightKneeJoint.visible = jointIsBent(rightShin);
        leftKneeJoint.visible = jointIsBent(leftShin);
    }

    /**
     * The threshold is about 0.122 radians; any single axis beyond it counts. A missing or
     * invisible lower segment always hides its joint.
     */
    protected static boolean jointIsBent(ModelPart movingPart) {
        if (movingPart == null || !movingPart.visible) return false;
        float threshold = (float) Math.toRadians(7.0);
        return Math.abs(movingPart.xRot) > threshold || Math.abs(movingPart.yRot) > threshold
                || Math.abs(movingPart.zRot) > threshold;
    }

    protected static void halfRotation(ModelPart joint, ModelPart movingPart) {
        joint.xRot = movingPart.xRot * 0.5f;
        joint.yRot = movingPart.yRot * 0.5f;
        joint.zRot = movingPart.zRot * 0.5f;
    }

    /** Raises the door-opening arm: the left arm for door 2, the right arm otherwise. */
    protected void applyDoorHand(int door) {
        // Any door value other than 2 lifts the right arm. Arm rotations are assigned, not added,
        // and for the forearm only the pitch, so it must run after applyPose or the reset erases
        // it.
        boolean right = door != 2;
        ModelPart arm = bones.get(right ? NpcBone.RIGHT_ARM.id : NpcBone.LEFT_ARM.id);
        ModelPart fore = bones.get(right ? NpcBone.RIGHT_FOREARM.id : NpcBone.LEFT_FOREARM.id);
        if (arm == null || fore == null) return;
        arm.xRot = (float) Math.toRadians(-74.0);
        arm.yRot = 0f;
        // Roll is mirrored, +9 degrees for the right arm and -9 for the left, so both tilt outward
        // alike.
        arm.zRot = (float) Math.toRadians(right ? 9.0 : -9.0);
        fore.xRot = (float) Math.toRadians(-16.0);
    }

    /**
     * t is the first argument: lerp(0.25, 8, 12) is 9.
     */
    protected static float lerp(float t, float a, float b) { return a + (b - a) * t; }

    protected void applyPose(Map<String, BoneTransform> pose, boolean child) {
        // Centre pivot with no extra offset.
        applyPose(pose, child, RootPivot.CENTER, 0f, 0f, 0f);
    }

    /**
     * Resets every bone to its default pivot, applies the clamped pose transforms and moves the
     * root by the pivot anchor, compensating the root's direct children.
     */
    protected void applyPose(Map<String, BoneTransform> pose, boolean child,
                             RootPivot pivot, float px, float py, float pz) {
        // Computed from the default pivots and the pose map before the loop changes any part, so
        // the reset below cannot affect it.
        float[] anchor = pivot.dynamic ? handAnchor(pose, pivot == RootPivot.RIGHT_HAND)
                                       : new float[]{pivot.x, pivot.y, pivot.z};
        float ax = anchor[0] + px, ay = anchor[1] + py, az = anchor[2] + pz;
        for (NpcBone bone : NpcBone.values()) {
            ModelPart part = bones.get(bone.id);
            if (part == null) continue;
            float[] d = defaults.get(bone.id);
            // A null pose or a bone missing from the map falls back to the shared identity; each
            // transform is then clamped to that bone's limits.
            BoneTransform raw = pose == null ? IDENTITY : pose.getOrDefault(bone.id, IDENTITY);
            BoneTransform t = bone.clamped(raw);
            // Shifts apply only to bones with offsets. Height is subtracted because model y grows
            // downward, so a positive height raises the bone.
            part.x = bone.hasOffsets() ? d[0] + t.shiftX : d[0];
            part.y = bone.hasOffsets() ? d[1] - t.height : d[1];
            part.z = bone.hasOffsets() ? d[2] + t.shiftZ : d[2];
            // The root moves to the anchor and its direct children, body and legs, move back by
            // the same amount. Unrotated, the figure stays in place, while root rotations now turn
            // about the anchor. For example, anchor y -10 puts the root at -10 and the body at 22,
            // back at 12 overall.
            if (bone.root) {
                part.x += ax;
                part.y += ay;
                part.z += az;
            } else if (bone == NpcBone.BODY || bone == NpcBone.RIGHT_LEG || bone == NpcBone.LEFT_LEG) {
                part.x -= ax;
                part.y -= ay;
                part.z -= az;
            }
            // Pose angles are degrees; ModelPart stores radians.
            part.xRot = (float) Math.toRadians(t.rx);
            part.yRot = (float) Math.toRadians(t.ry);
            part.zRot = (float) Math.toRadians(t.rz);
            // Scales reset every call, so shape, highlight and child scaling never pile up across
            // frames.
            part.xScale = part.yScale = part.zScale = 1f;
        }
        if (child) {
            ModelPart head = bones.get(NpcBone.HEAD.id);
            // Child mode sets the head scale outright; applyModelShape later multiplies on top of
            // it.
            if (head != null) head.xScale = head.yScale = head.zScale = CHILD_HEAD_SCALE;
        }
    }

    /**
     * Position of the hand at the end of the posed forearm, relative to the root, following
     * body, chest, arm and forearm with their default pivots and pose rotations.
     */
    protected float[] handAnchor(Map<String, BoneTransform> pose, boolean right) {
        // Follows body, chest, arm and forearm from their default pivots, so pose shifts and the
        // root offset are not included. Only rotations go into the matrix, one bone at a time, in
        // the same Z, Y, X order as the parts use.
        NpcBone armBone = right ? NpcBone.RIGHT_ARM : NpcBone.LEFT_ARM;
        NpcBone foreBone = right ? NpcBone.RIGHT_FOREARM : NpcBone.LEFT_FOREARM;
        Matrix4f m = new Matrix4f();
        Vector3f pos = new Vector3f();
        NpcBone[] chain = { NpcBone.BODY, NpcBone.CHEST, armBone, foreBone };
        for (NpcBone bone : chain) {
            float[] d = defaults.get(bone.id);
            if (d == null) continue;
            Vector3f step = new Vector3f(d[0], d[1], d[2]);
            // transformDirection applies only the rotation gathered so far, so each pivot offset
            // is measured in its parent's rotated frame.
            m.transformDirection(step);
            pos.add(step);
            BoneTransform raw = pose == null ? IDENTITY : pose.getOrDefault(bone.id, IDENTITY);
            BoneTransform t = bone.clamped(raw);
            m.rotateZ((float) Math.toRadians(t.rz));
            m.rotateY((float) Math.toRadians(t.ry));
            m.rotateX((float) Math.toRadians(t.rx));
        }
        // Unrotated right arm of width 4: body (0,12,0) + chest (0,-6,0) + arm (-5,-4,0) + forearm
        // (0,4,0) + hand (0,7,0) gives (-5,13,0).
        Vector3f hand = new Vector3f(0f, 7f, 0f); // the hand sits at the far end of the forearm
        m.transformDirection(hand);
        pos.add(hand);
        return new float[] { pos.x, pos.y, pos.z };
    }

    /** Walk-cycle swing added on top of the current pose. */
    protected void applyWalkBob(float limbSwing, float amount) {
        // Amount is capped at 1, so the largest leg swing is 1.4 radians. Example: limbSwing 0 and
        // amount 0.5 give swing 0.7, so the legs get ±0.7, the left shin 0.42, the right shin 0
        // and the arms ∓0.49.
        float swing = (float) Math.cos(limbSwing * 0.6662f) * 1.4f * Math.min(1f, amount);
        add(NpcBone.RIGHT_LEG, swing, 0f, 0f);
        add(NpcBone.LEFT_LEG, -swing, 0f, 0f);
        // The max(0, ...) lets each shin bend only one way, and only while its leg swings
        // backward.
        add(NpcBone.RIGHT_SHIN, Math.max(0f, -swing * 0.6f), 0f, 0f);
        add(NpcBone.LEFT_SHIN, Math.max(0f, swing * 0.6f), 0f, 0f);
        // Each arm swings against the leg on its side at 70 percent. The swing is added to the
        // current rotations, so it must come after applyPose.
        add(NpcBone.RIGHT_ARM, -swing * 0.7f, 0f, 0f);
        add(NpcBone.LEFT_ARM, swing * 0.7f, 0f, 0f);
    }

    /** The head pivot in root coordinates, accumulated through the posed root, body and chest. */
    protected Vector3f headPivot() {
        // Reads the parts' current offsets and rotations, unlike handAnchor, so pose shifts and
        // the root anchor are included. The head's own rotation is left out because only the pivot
        // is wanted.
        Matrix4f rotation = new Matrix4f();
        Vector3f result = new Vector3f();
        String[] chain = { NpcBone.ROOT.id, NpcBone.BODY.id, NpcBone.CHEST.id, NpcBone.HEAD.id };
        for (int i = 0; i < chain.length; i++) {
            ModelPart part = bones.get(chain[i]);
            if (part == null) continue;
            Vector3f step = new Vector3f(part.x, part.y, part.z);
            rotation.transformDirection(step);
            result.add(step);
            if (i + 1 < chain.length) {
                rotation.rotateZ(part.zRot);
                rotation.rotateY(part.yRot);
                rotation.rotateX(part.xRot);
            }
        }
        return result;
    }

    /** Combined rotation of the head's parents (root, body, chest). */
    protected Matrix4f headParentRotation() {
        // Same Z, Y, X order per bone as headPivot, without any translation.
        Matrix4f rotation = new Matrix4f();
        for (String id : new String[] { NpcBone.ROOT.id, NpcBone.BODY.id, NpcBone.CHEST.id }) {
            ModelPart part = bones.get(id);
            if (part == null) continue;
            rotation.rotateZ(part.zRot);
            rotation.rotateY(part.yRot);
            rotation.rotateX(part.xRot);
        }
        return rotation;
    }

    /** Wraps an angle in degrees into [-180, 180). */
    protected static float wrap(float deg) {
        // Java % keeps the sign. 540 becomes 180, then -180; -190 stays -190 after %, then becomes
        // 170; -540 becomes -180 and stays.
        deg %= 360f;
        if (deg >= 180f) deg -= 360f;
        if (deg < -180f) deg += 360f;
        return deg;
    }

    /**
     * Angles in radians are added to the current rotations; a bone missing from the map is
     * ignored.
     */
    protected void add(NpcBone bone, float x, float y, float z) {
        ModelPart part = bones.get(bone.id);
        if (part == null) return;
        part.xRot += x;
        part.yRot += y;
        part.zRot += z;
    }

    public void setHighlight(NpcBone bone) {
        // Sets the flag on bone parts only, so their own cubes are affected while non-bone
        // children keep their flags.
        for (Map.Entry<String, ModelPart> e : bones.entrySet()) e.getValue().skipDraw = !e.getKey().equals(bone.id);
        rightBreast.skipDraw = true;
        leftBreast.skipDraw = true;
        rightBreastJacket.skipDraw = true;
        leftBreastJacket.skipDraw = true;
        // The root owns no visible box, so choosing it shows body and chest together.
        if (bone.root) { // the root highlights as the torso pair
            ModelPart body = bones.get(NpcBone.BODY.id);
            ModelPart chest = bones.get(NpcBone.CHEST.id);
            if (body != null) body.skipDraw = false;
            if (chest != null) chest.skipDraw = false;
        } else {
            ModelPart part = bones.get(bone.id);
            if (part != null) {
                part.skipDraw = false;
                // The 6 percent enlargement multiplies the current scale; clearHighlight leaves
                // it, and the next applyPose removes it.
                part.xScale *= 1.06f;
                part.yScale *= 1.06f;
                part.zScale *= 1.06f;
            }
        }
    }

    public void clearHighlight() {
        // Clears the flag on every bone and anchor rather than restoring earlier values, which
        // also undoes any skip set by other code.
        bones.values().forEach(p -> p.skipDraw = false);
        rightBreast.skipDraw = false;
        leftBreast.skipDraw = false;
        rightBreastJacket.skipDraw = false;
        leftBreastJacket.skipDraw = false;
    }

    public void translateToBone(NpcBone target, PoseStack pose) {
        // Applies each part's own transform from the root down; a missing part is skipped and the
        // rest of the chain still applies.
        NpcBone[] chain = chainTo(target);
        for (NpcBone b : chain) {
            ModelPart p = bones.get(b.id);
            if (p != null) p.translateAndRotate(pose);
        }
    }

    /**
     * Scratch objects reused on every call, so adornmentFrame allocates no matrices per bone; two
     * frames must not be built at the same time.
     */
    private final Matrix4f adornmentWorld = new Matrix4f();
    private final PoseStack adornmentPose = new PoseStack();

    /**
     * Fills the adornment frame with the current world matrix of every adornment bone and the
     * boxes that bound each part for editing.
     */
    public void adornmentFrame(AdornmentFrame frame, float yaw, float scale, float offsetY) {
        frame.clear();
        frame.scale = scale;
        // Model to frame space: raise by offsetY * 16, turn by the entity yaw, mirror x and y by
        // the scale, then apply the fixed drop. toModel is its inverse, for mapping frame points
        // back into the model.
        Matrix4f world = adornmentWorld.identity()
                .translate(0f, offsetY * 16f, 0f)
                .rotateY((float) Math.toRadians(180.0f - yaw))
                .scale(-scale, -scale, scale)
                .translate(0f, -24.016f, 0f);
        frame.toModel.set(world).invert();
        for (int i = 0; i < AdornmentProject.BONES.length; i++) {
            String name = AdornmentProject.BONES[i];
            PoseStack pose = adornmentPose;
            pose.pushPose();
            // breasts hang off the chest plus their own anchor
            translateToBone(name.endsWith("_breast") ? NpcBone.CHEST : NpcBone.byId(name), pose);
            if (name.equals("right_breast")) rightBreast.translateAndRotate(pose);
            if (name.equals("left_breast")) leftBreast.translateAndRotate(pose);
            // The pose stack works in blocks, since ModelPart divides offsets by 16. Scaling by 16
            // before and 1/16 after makes each bone matrix map bone-local pixels into frame space.
            frame.bones[i].set(world).scale(16f).mul(pose.last().pose()).scale(0.0625f);
            pose.popPose();
        }

        float outer = 0.55f;
        float arm = continuousArmWidth;
        float armDepth = currentModelShape == null ? 4f : currentModelShape.armDepth;
        // Entries 0..10 are real bones; the two breast entries get their boxes below from the
        // breast settings.
        for (int i = 0; i < 11; i++) {
            String name = AdornmentProject.BONES[i];
            Matrix4f m = frame.bones[i];
            if (name.equals("head")) {
                frame.add(m, -4f - outer, -8f - outer, -4f - outer,
                        4f + outer, outer, 4f + outer);
            } else if (name.equals("chest") || name.equals("body")) {
                // three bands following the torso taper
                float top = currentModelShape == null ? 8f
                        : name.equals("chest") ? currentModelShape.torsoWidth : currentModelShape.waistWidth;
                float bottom = currentModelShape == null ? 8f
                        : name.equals("chest") ? currentModelShape.waistWidth : currentModelShape.hipWidth;
                for (int band = 0; band < 3; band++) {
                    // Each band takes the wider of its two edges so the box encloses the taper.
                    // Chest 10 to waist 8 gives half widths 5.55, 5.22 and 4.88 once the 0.55
                    // margin is added.
                    float half = Math.max(lerp(band / 3f, top, bottom),
                            lerp((band + 1) / 3f, top, bottom)) * 0.5f + outer;
                    // Bands start at -6, -4 and -2 and overlap their neighbours by 0.1, so no gap
                    // opens between boxes.
                    float y0 = -6 + band * 2;
                    frame.add(m, -half, y0 - 0.1f, -2f - outer, half, y0 + 2.1f, 2f + outer);
                }
            } else {
                boolean isArm = name.contains("arm");
                boolean lower = name.contains("forearm") || name.contains("shin");
                // Same x layout as createLayer: the right arm spans 1-width..1, the left
                // -1..-1+width, and legs -2..2.
                float x0 = isArm
                        ? name.startsWith("right") ? 1f - arm : -1f
                        : -2f;
                float x1 = isArm ? x0 + arm : 2f;
                // Upper arms span -2..5, upper legs 0..7 and lower segments -1..6, each matching
                // its baked box.
                float y0 = lower ? -1f : isArm ? -2f : 0f;
                float y1 = lower ? 6f : isArm ? 5f : 7f;
                float depth = (isArm ? armDepth : 4f) * 0.5f;
                frame.add(m, x0 - outer, y0 - 0.15f, -depth - outer, x1 + outer, y1 + 0.15f, depth + outer);
                // extra box around the elbow/knee
                if (lower) frame.add(m, x0 - outer, -1.5f, -depth - outer, x1 + outer, 1.5f, depth + outer);
            }
        }
        // Without enabled breast data the two breast entries keep only their matrices and get no
        // boxes.
        if (currentBreastData != null && currentBreastData.enabled) {
            addAdornmentBreast(frame, 11, rightBreast.visible);
            addAdornmentBreast(frame, 12, leftBreast.visible);
        }
    }

    /**
     * Cache keys for the occupancy mask below. The pixel string is compared by reference, so a new
     * string object triggers a rebuild even with equal content.
     */
    private long adornmentBreastMask = Long.MIN_VALUE;
    private String adornmentBreastPixels;
    private int adornmentBreastScale;
    private long adornmentBreastOccupied;
    /**
     * Touch dent for the current scene; drawn only on sceneTouchBone, and only where
     * sceneTouchSupported allows.
     */
    protected TorsoContact sceneTouch;

    /**
     * Bone 11 is the right breast, covering x -4..0; bone 12 is the left, 0..4. Both span y
     * 0..5.01 and reach from the front back to z 0.
     */
    private void addAdornmentBreast(AdornmentFrame frame, int bone, boolean visible) {
        if (!visible) return;
        BreastData b = currentBreastData;
        float inflate = 0.025f;
        // the front reaches out to the jacket layer when one is drawn
        float front = -4f - (b.jacket ? (currentSkinLayers3d ? 0.30f : 0.12f) : 0f) - inflate;
        // Without pixel volume each half is a single box.
        if (!b.pixelVolume) {
            frame.add(frame.bones[bone], bone == 11 ? -4f - inflate : -inflate, -inflate, front,
                    bone == 11 ? inflate : 4f + inflate, 5.01f + inflate, inflate);
            return;
        }
        // rebuild the 8x5 occupancy mask only when the volume or skin scale changed
        if (adornmentBreastMask != b.volumeMask || adornmentBreastPixels != b.volumePixels
                || adornmentBreastScale != currentSkinScale) {
            // Called before the keys are recorded, so they hold the values after any change this
            // call makes.
            b.ensureVolumePixelScale(currentSkinScale);
            adornmentBreastMask = b.volumeMask;
            adornmentBreastPixels = b.volumePixels;
            adornmentBreastScale = currentSkinScale;
            adornmentBreastOccupied = 0L;
            // Builds an 8x5 grid of whole skin pixels as bits y*8+x. A cell counts as filled if
            // any of its scale x scale subpixels is set. For example, at scale 2, cell (1,0)
            // checks mask pixels x 2..3 and y 0..1.
            int scale = BreastData.safePixelScale(currentSkinScale);
            for (int y = 0; y < 5; y++) for (int x = 0; x < 8; x++) {
                boolean occupied = false;
                for (int v = 0; v < scale && !occupied; v++) for (int u = 0; u < scale; u++)
                    if (b.volumePixelAt(x * scale + u, y * scale + v, scale)) { occupied = true; break; }
                if (occupied) adornmentBreastOccupied |= 1L << y * 8 + x;
            }
        }
        // one box per horizontal run of occupied cells
        int first = bone == 11 ? 0 : 4;
        // Right cells are columns 0..3, left cells 4..7. A run of set bits becomes one box from
        // start-4 to end-4. For example, bits 1 and 2 in a right row give x -3..-1. The for loop's
        // own increment then steps past the cell that ended the run, which is empty or outside the
        // half.
        for (int y = 0; y < 5; y++) for (int x = first; x < first + 4; x++) {
            if ((adornmentBreastOccupied & (1L << y * 8 + x)) == 0) continue;
            int start = x++;
            while (x < first + 4 && (adornmentBreastOccupied & (1L << y * 8 + x)) != 0) x++;
            frame.add(frame.bones[bone], start - 4 - inflate, y - inflate, front,
                    x - 4 + inflate, y + 1.01f + inflate, inflate);
        }
    }

    /** PoseStack -> hand space, for item/accessory attachment. */
    public void translateToHand(boolean right, PoseStack pose) {
        // Ends at the forearm pivot, not at the far end where handAnchor places the hand.
        translateToBone(right ? NpcBone.RIGHT_FOREARM : NpcBone.LEFT_FOREARM, pose);
    }

    /** The bone path root -> parent -> ... -> target. */
    protected static NpcBone[] chainTo(NpcBone target) {
        // An exhaustive switch with no default, so a new NpcBone constant fails to compile until
        // it gets a chain. Each chain must match the parent links built in createLayer.
        return switch (target) {
            case ROOT -> new NpcBone[] { NpcBone.ROOT };
            case BODY -> new NpcBone[] { NpcBone.ROOT, NpcBone.BODY };
            case CHEST -> new NpcBone[] { NpcBone.ROOT, NpcBone.BODY, NpcBone.CHEST };
            case HEAD -> new NpcBone[] { NpcBone.ROOT, NpcBone.BODY, NpcBone.CHEST, NpcBone.HEAD };
            case RIGHT_ARM -> new NpcBone[] { NpcBone.ROOT, NpcBone.BODY, NpcBone.CHEST, NpcBone.RIGHT_ARM };
            case LEFT_ARM -> new NpcBone[] { NpcBone.ROOT, NpcBone.BODY, NpcBone.CHEST, NpcBone.LEFT_ARM };
            case RIGHT_FOREARM -> new NpcBone[] {
                    NpcBone.ROOT, NpcBone.BODY, NpcBone.CHEST, NpcBone.RIGHT_ARM, NpcBone.RIGHT_FOREARM };
            case LEFT_FOREARM -> new NpcBone[] {
                    NpcBone.ROOT, NpcBone.BODY, NpcBone.CHEST, NpcBone.LEFT_ARM, NpcBone.LEFT_FOREARM };
            case RIGHT_LEG -> new NpcBone[] { NpcBone.ROOT, NpcBone.RIGHT_LEG };
            case LEFT_LEG -> new NpcBone[] { NpcBone.ROOT, NpcBone.LEFT_LEG };
            case RIGHT_SHIN -> new NpcBone[] { NpcBone.ROOT, NpcBone.RIGHT_LEG, NpcBone.RIGHT_SHIN };
            case LEFT_SHIN -> new NpcBone[] { NpcBone.ROOT, NpcBone.LEFT_LEG, NpcBone.LEFT_SHIN };
        };
    }

    /** The sampled gear wins over the data's own gear when set. */
    public NpcEquipment activeGear(BodyData data) { return sampledGear != null ? sampledGear : data.gear; }

    /** Redraws only the head, very slightly enlarged, for a face overlay pass. */
    public void renderFaceOverlay(PoseStack poseStack, VertexConsumer buffer, int light, int overlay) {
        // The head scale is saved first and restored in finally, so an exception cannot leave the
        // head enlarged.
        ModelPart head = bones.get(NpcBone.HEAD.id);
        if (head == null) return;
        float sx = head.xScale, sy = head.yScale, sz = head.zScale;
        try {
            // Only bone parts and anchors are flagged. The head's own cubes and its non-bone outer
            // child still draw, enlarged by 0.15 percent, so they sit just in front of the faces
            // drawn earlier.
            bones.values().forEach(p -> p.skipDraw = true);
            rightBreast.skipDraw = leftBreast.skipDraw = true;
            rightBreastJacket.skipDraw = leftBreastJacket.skipDraw = true;
            head.skipDraw = false;
            float pad = 1.0015f;
            head.xScale = sx * pad;
            head.yScale = sy * pad;
            head.zScale = sz * pad;
            root.render(poseStack, buffer, light, overlay, 0xFFFFFFFF);
        } finally {
            head.xScale = sx;
            head.yScale = sy;
            head.zScale = sz;
            // All these flags are set to false afterward, not to their earlier values.
            bones.values().forEach(p -> p.skipDraw = false);
            rightBreast.skipDraw = leftBreast.skipDraw = false;
            rightBreastJacket.skipDraw = leftBreastJacket.skipDraw = false;
        }
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        // Every draw goes through the preview mask, which saves and restores part flags around the
        // whole body.
        withPreviewVisibility(() -> renderVisibleBody(poseStack, buffer, light, overlay, color));
    }

    /**
     * One bone name at a time, so at most one of the body and chest dent checks in
     * renderVisibleBody can be true.
     */
    protected String sceneTouchBone = "body";
    public SurfaceDent strokeDent;
    private final SurfaceDentMesh strokeMesh = new SurfaceDentMesh();

    public VertexConsumer strokeBuffer(PoseStack pose, VertexConsumer out) {
        // Depths at or below 1e-7 return the given buffer untouched. Otherwise the stroke mesh
        // wraps it with the current top matrix, so the stack must already be in the space being
        // drawn.
        return strokeDent != null && strokeDent.depth > 1e-07 ? strokeMesh.begin(out, pose.last().pose(), strokeDent) : out;
    }

    /** Moves the stack into the named bone's space; breasts add their anchor on top of the chest. */
    public void touchBone(String name, PoseStack pose) {
        // Same mapping as the adornment frame: breasts resolve through the chest and then their
        // own anchor.
        translateToBone(name.endsWith("_breast") ? NpcBone.CHEST : NpcBone.byId(name), pose);
        if (name.equals("right_breast")) rightBreast.translateAndRotate(pose);
        if (name.equals("left_breast")) leftBreast.translateAndRotate(pose);
    }

    /** Registers a ring of points at each elbow and knee (end of the upper part, start of the lower part) as dent guards. */
    public void protectStrokeJoints(SurfaceDent dent) {
        // Old guards are cleared first; each limb then adds one 8-point ring built from a fresh
        // identity stack, so the points are in model-root block units.
        dent.clearGuards();
        NpcBone[] upper = { NpcBone.RIGHT_ARM, NpcBone.LEFT_ARM, NpcBone.RIGHT_LEG, NpcBone.LEFT_LEG };
        NpcBone[] lower = { NpcBone.RIGHT_FOREARM, NpcBone.LEFT_FOREARM, NpcBone.RIGHT_SHIN, NpcBone.LEFT_SHIN };
        PoseStack pose = new PoseStack();
        Vector3f[] ring = new Vector3f[8];
        for (int i = 0; i < ring.length; i++) ring[i] = new Vector3f();
        for (int part = 0; part < 4; part++) {
            boolean arm = part < 2;
            float width = arm ? continuousArmWidth : 4f;
            float depth = arm && currentModelShape != null ? currentModelShape.armDepth : 4f;
            // Corners sit 0.25 pixels outside the segment's x range, with the same layout as
            // createLayer, and 0.25 outside its depth on both sides.
            float left = (arm ? part == 0 ? 1f - width : -1f : -2f) - 0.25f;
            float right = left + width + 0.5f;
            float front = -depth * 0.5f - 0.25f;
            float back = -front;
            for (int edge = 0; edge < 2; edge++) {
                pose.pushPose();
                translateToBone(edge == 0 ? upper[part] : lower[part], pose);
                // Four corners at the end of the upper segment (y 4 for arms, 6 for legs, the
                // lower pivot) and four at the lower segment's pivot. Divided by 16 because the
                // stack works in blocks.
                float y = edge == 0 ? (arm ? 4f : 6f) / 16f : 0f;
                for (int step = 0; step < 4; step++) {
                    // Steps 0 and 1 take the left edge and steps 2 and 3 the right; even steps are
                    // at the front and odd steps at the back.
                    Vector3f p = ring[edge * 4 + step].set((step < 2 ? left : right) / 16f, y, (step % 2 == 0 ? front : back) / 16f);
                    pose.last().pose().transformPosition(p);
                }
                pose.popPose();
            }
            dent.guardRings(ring);
        }
    }

    private final TorsoTouchMesh sceneTouchMesh = new TorsoTouchMesh();

    /** Whether a scene touch dent can be drawn on the given bone and face with the current skin and shape. */
    public boolean sceneTouchSupported(String bone, int face) {
        // Needs continuous limbs, flat skin layers and no waist profile or waist holes for the
        // skin. The torso must be unshaped, or shaped with a shaped second layer. On the chest,
        // face index 0 is refused whenever breast data is enabled.
        return continuousLimbs
                && !currentSkinLayers3d
                && SkinCache.waistProfile(currentSkinKey) == null
                && !SkinCache.waistHasHoles(currentSkinKey)
                && (currentModelShape == null || !currentModelShape.hasCustomTorso()
                || currentModelShape.shapeSecondLayer)
                && (!"chest".equals(bone) || face != 0
                || currentBreastData == null || !currentBreastData.enabled);
    }

    private boolean dentPart(String bone) {
        // The dent needs real depth (above 1e-5), must target this bone, and must be supported for
        // its face.
        return sceneTouch != null && sceneTouch.depth > 1e-5f && sceneTouchBone.equals(bone)
                && sceneTouchSupported(bone, sceneTouch.face);
    }

    private VertexConsumer dentBuffer(PoseStack pose, VertexConsumer out, String bone) {
        // begin takes the current top matrix, so callers first move the stack into the bone's
        // space and call this only then.
        return dentPart(bone) ? sceneTouchMesh.begin(out, pose.last().pose(), sceneTouch) : out;
    }

    /** Draws the model; a dented body or chest base is skipped in the main pass and redrawn through the dent buffer. */
    private void renderVisibleBody(PoseStack poseStack, VertexConsumer buffer, int light,
                                   int overlay, int color) {
        // A dented base is skipped in the main pass; the finally block restores its flag before
        // the separate redraw, so a base already skipped elsewhere stays skipped.
        boolean dentBody = dentPart("body");
        boolean dentChest = dentPart("chest");
        boolean oldBody = bodyBase.skipDraw;
        boolean oldChest = chestBase.skipDraw;
        if (dentBody) bodyBase.skipDraw = true;
        if (dentChest) chestBase.skipDraw = true;
        try {
            // The continuous rig draws the part tree itself and then adds the limb meshes.
            if (continuousLimbs) renderContinuousRig(poseStack, buffer, light, overlay, color);
            else root.render(poseStack, buffer, light, overlay, color);
        } finally {
            bodyBase.skipDraw = oldBody;
            chestBase.skipDraw = oldChest;
        }
        if (dentBody || dentChest) {
            ModelPart part = dentBody ? bodyBase : chestBase;
            NpcBone bone = dentBody ? NpcBone.BODY : NpcBone.CHEST;
            // Redraws the dented base alone inside its bone's space, through the dent buffer. The
            // base part has a zero offset, so the bone transform places it exactly.
            if (root.visible && bonePart(bone).visible && !bonePart(bone).skipDraw) {
                poseStack.pushPose();
                translateToBone(bone, poseStack);
                part.render(poseStack, dentBuffer(poseStack, buffer, bone.id), light, overlay, color);
                poseStack.popPose();
            }
        }
        // Hand-built extras come after the part tree; each checks its own visibility and skips
        // itself when its parts are hidden.
        renderShapedTorsoBase(poseStack, buffer, light, overlay, color);
        renderWaistBacking(poseStack, buffer, light, overlay, color);
        renderPelvisBottom(poseStack, buffer, light, overlay, color);
        renderAdaptiveChestOuter(poseStack, buffer, light, overlay, color);
        renderWaistConnector(poseStack, buffer, light, overlay, color);
        renderBreastGeometry(poseStack, buffer, light, overlay, color);
        renderHeadDecorations(poseStack, buffer, light, overlay, color, false);
    }

    /**
     * Head decorations as boxes in the head's space, in pixel units. Only decorations whose
     * solidColor matches the pass are drawn; the solid pass tints with the decoration's rgb.
     * Shape 0 is a single box, other shapes are five tapering slices.
     */
    public void renderHeadDecorations(PoseStack stack, VertexConsumer out, int light, int overlay, int color, boolean solidPass) {
        // These quads are not model parts, so the preview mask cannot hide them and is checked
        // directly.
        if (previewHidden("head")) return;
        if (decorations == null || decorations.isEmpty()) return;
        stack.pushPose();
        // Follows root, body, chest and head one by one, the same path as translateToBone for the
        // head.
        root.translateAndRotate(stack);
        bones.get(NpcBone.BODY.id).translateAndRotate(stack);
        bones.get(NpcBone.CHEST.id).translateAndRotate(stack);
        bones.get(NpcBone.HEAD.id).translateAndRotate(stack);
        for (HeadDecorationData d : decorations) {
            // Each decoration draws in one pass only: solid ones in the solid pass, textured ones
            // otherwise.
            if (d.solidColor != solidPass) continue;
            // Keeps the alpha of the incoming color and takes red, green and blue from the
            // decoration. For example, 0x80FFFFFF with rgb 0x123456 gives 0x80123456.
            int partColor = solidPass ? (color & 0xff000000) | (d.rgb & 0xffffff) : color;
            stack.pushPose();
            stack.translate(d.x / 16f, d.y / 16f, d.z / 16f);
            // Pixel offsets become blocks; roll turns about Z, yaw about Y and pitch about X.
            stack.mulPose(new Quaternionf().rotationZYX(
                    (float) Math.toRadians(d.roll), (float) Math.toRadians(d.yaw), (float) Math.toRadians(d.pitch)));
            int steps = d.shape == 0 ? 1 : 5;
            for (int step = 0; step < steps; step++) {
                // Shape 0 is one full box. Other shapes use five slices at widths of 1, 0.8, 0.6,
                // 0.4 and 0.2, and shape 1 also tapers depth.
                float taper = d.shape == 0 ? 1f : (float) (steps - step) / steps;
                float w = d.width * taper, depth = d.shape == 1 ? d.depth * taper : d.depth;
                float x0 = -w / 2f, x1 = w / 2f;
                // Slice 0 covers 0.3..0.5 of the height from the centre, the lowest band since y
                // grows downward. Each later slice is higher and narrower. For example, width 5
                // and height 10 give slice 0 at 5 wide over y 3..5, and slice 4 at 1 wide over
                // -5..-3.
                float y1 = d.height / 2f - step * d.height / steps, y0 = y1 - d.height / steps;
                float z0 = -depth / 2f, z1 = depth / 2f, u0 = d.u, v0 = d.v;
                // Every face of every slice samples the same texture rectangle, clamped to the
                // 64-texel edge.
                float u1 = Math.min(64f, d.u + d.width), v1 = Math.min(64f, d.v + d.height);
                PoseStack.Pose p = stack.last();
                breastFront(out, p, x0, x1, y0, y1, z0, u0, v0, u1, v1, partColor, overlay, light);
                breastBack(out, p, x0, x1, y0, y1, z1, u0, v0, u1, v1, partColor, overlay, light);
                breastWest(out, p, x0, y0, y1, z0, z1, u0, v0, u1, v1, partColor, overlay, light);
                breastEast(out, p, x1, y0, y1, z0, z1, u0, v0, u1, v1, partColor, overlay, light);
                breastTop(out, p, x0, x1, y0, z0, z1, u0, v0, u1, v1, partColor, overlay, light);
                breastBottom(out, p, x0, x1, y1, z0, z1, u0, v0, u1, v1, partColor, overlay, light);
            }
            stack.popPose();
        }
        stack.popPose();
    }

    protected void renderContinuousRig(PoseStack stack, VertexConsumer out, int light,
                                       int overlay, int color) {
        // limb cuboids and joints are hidden only around root.render, then drawn as continuous meshes
        NpcBone[] limbBones = {
                NpcBone.RIGHT_ARM, NpcBone.RIGHT_FOREARM, NpcBone.LEFT_ARM, NpcBone.LEFT_FOREARM,
                NpcBone.RIGHT_LEG, NpcBone.RIGHT_SHIN, NpcBone.LEFT_LEG, NpcBone.LEFT_SHIN };
        // Limb segments, their outer layers and the joints are skipped just for the part-tree
        // draw. skipDraw spares their children, so the tree still walks down to the lower
        // segments.
        List<ModelPart> hidden = new ArrayList<>();
        for (NpcBone id : limbBones) {
            ModelPart p = bonePart(id); hidden.add(p); hidden.add(p.getChild("outer"));
        }
        hidden.add(rightElbowJoint); hidden.add(leftElbowJoint);
        hidden.add(rightKneeJoint); hidden.add(leftKneeJoint);
        boolean[] previous = new boolean[hidden.size()];
        for (int i = 0; i < hidden.size(); i++) { previous[i] = hidden.get(i).skipDraw; hidden.get(i).skipDraw = true; }
        // Earlier flags come back in finally before the limb meshes run, so renderContinuousLimb
        // sees the real outer-layer state.
        try { root.render(stack, out, light, overlay, color); }
        finally { for (int i = 0; i < hidden.size(); i++) hidden.get(i).skipDraw = previous[i]; }
        // Texture origins match the upper-segment offsets in createLayer, base first and outer
        // second.
        renderContinuousLimb(stack, out, NpcBone.RIGHT_ARM, NpcBone.RIGHT_FOREARM, true, true, 40, 16, 40, 32, light, overlay, color);
        renderContinuousLimb(stack, out, NpcBone.LEFT_ARM, NpcBone.LEFT_FOREARM, true, false, 32, 48, 48, 48, light, overlay, color);
        renderContinuousLimb(stack, out, NpcBone.RIGHT_LEG, NpcBone.RIGHT_SHIN, false, true, 0, 16, 0, 32, light, overlay, color);
        renderContinuousLimb(stack, out, NpcBone.LEFT_LEG, NpcBone.LEFT_SHIN, false, false, 16, 48, 0, 48, light, overlay, color);
    }

    protected void renderContinuousLimb(PoseStack stack, VertexConsumer out, NpcBone upperId,
                                        NpcBone lowerId, boolean arm, boolean right, int u, int v,
                                        int outerU, int outerV, int light, int overlay, int color) {
        ModelPart upper = bonePart(upperId); ModelPart lower = bonePart(lowerId);
        // Needs root and both segments visible and at least one segment not skipped.
        if (!root.visible || !upper.visible || !lower.visible || (upper.skipDraw && lower.skipDraw)) return;
        // Arms hang from the chest, so a hidden body or chest also hides them.
        if (arm && (!bonePart(NpcBone.BODY).visible || !bonePart(NpcBone.CHEST).visible)) return;
        stack.pushPose();
        try {
            root.translateAndRotate(stack);
            // arms hang from the chest, so they follow body and chest rotation
            if (arm) {
                bonePart(NpcBone.BODY).translateAndRotate(stack);
                bonePart(NpcBone.CHEST).translateAndRotate(stack);
            }
            upper.translateAndRotate(stack);
            // x and width follow the baked layout. The mesh starts at y -2 for arms and 0 for
            // legs, the tops of the upper boxes, and takes the shape's arm depth or 4.
            float w = arm ? continuousArmWidth : 4f;
            float x = arm ? (right ? 1f - w : -1f) : -2f;
            float tw = arm ? continuousArmTextureWidth : 4f;
            float depth = arm && currentModelShape != null ? currentModelShape.armDepth : 4f;
            ContinuousLimbMesh.render(stack, out, lower, x, w, depth,
                    arm ? -2f : 0f, tw, u, v, 0f, light, overlay, color);
            // The outer shell is drawn with 0.25 inflation, only when the upper segment's outer
            // child is visible and not skipped.
            if (upper.getChild("outer").visible && !upper.getChild("outer").skipDraw)
                ContinuousLimbMesh.render(stack, out, lower, x, w, depth,
                        arm ? -2f : 0f, tw, outerU, outerV, 0.25f, light, overlay, color);
        } finally { stack.popPose(); }
    }

    /** Covers the seam between body and chest with one base-layer and one outer-layer seam mesh. */
    protected void renderWaistConnector(PoseStack stack, VertexConsumer out, int light,
                                        int overlay, int color) {
        ModelPart body = bones.get(NpcBone.BODY.id);
        ModelPart chest = bones.get(NpcBone.CHEST.id);
        // The seam needs root, body and chest all visible and neither bone skipped.
        if (!root.visible || body == null || chest == null || body.skipDraw || chest.skipDraw) return;
        if (!body.visible || !chest.visible) return;
        // A custom torso uses half its waist width; otherwise 4, the baked half width.
        float waistHalf = currentModelShape != null && currentModelShape.hasCustomTorso()
                ? currentModelShape.waistWidth * 0.5f : 4f;
        stack.pushPose();
        root.translateAndRotate(stack);
        body.translateAndRotate(stack);
        float inset = 0.002f;
        // The seam is drawn at body y -6, where the chest meets the body, inset by 0.002 in x and
        // z so it stays just inside the base faces at ±2. Texture row 25.5 lies half a texel above
        // the chest/body boundary at 26.
        JointSeamMesh.render(stack, out, chest, -6f,
                -waistHalf + inset, waistHalf - inset, -1.998f, 1.998f,
                16f, 25.5f, 8f, light, overlay, color);
        boolean shapedOuter = currentModelShape != null && currentModelShape.hasCustomTorso()
                && currentModelShape.shapeSecondLayer;
        // The outer seam follows the shaped waist only when the second layer is shaped, plus 0.25.
        // Its depth of ±2.248 and row 41.5 mirror the base seam for the outer sheet, whose
        // boundary is row 42.
        float outerHalf = (shapedOuter ? waistHalf : 4f) + 0.25f;
        JointSeamMesh.render(stack, out, chest, -6f,
                -outerHalf + inset, outerHalf - inset, -2.248f, 2.248f,
                16f, 41.5f, 8f, light, overlay, color);
        stack.popPose();
    }

    /** Closes the bottom of the body, whose base cuboid has no down face. */
    protected void renderPelvisBottom(PoseStack stack, VertexConsumer out, int light,
                                      int overlay, int color) {
        ModelPart body = bonePart(NpcBone.BODY);
        if (!root.visible || body == null || !body.visible || body.skipDraw) return;
        boolean shaped = currentModelShape != null && currentModelShape.hasCustomTorso();
        // A shaped torso draws its own base, so only the unshaped case depends on the baked base
        // being visible.
        if (!shaped && !bodyBase.visible) return;
        float half = shaped ? currentModelShape.hipWidth * 0.5f : 4f;
        stack.pushPose();
        root.translateAndRotate(stack);
        body.translateAndRotate(stack);
        // A quad at the body's bottom (y 0) spanning the hip width and depth 4. Its texture runs u
        // 28..36 with v from 20 back to 16, the bottom-face area of the standard torso texture.
        breastBottom(out, stack.last(), -half, half, 0f, -2f, 2f,
                28f, 20f, 36f, 16f, color, overlay, light);
        stack.popPose();
    }

    /** Base-layer body and chest as tapered frustums for a custom torso shape. */
    protected void renderShapedTorsoBase(PoseStack stack, VertexConsumer out, int light,
                                         int overlay, int color) {
        // The body runs from waist width at its top (-6) to hip width at its bottom (0). The chest
        // runs from torso width to waist width and adds a top cap. Rows 26..32 and 20..26 are the
        // baked halves of the torso front.
        if (currentModelShape == null || !currentModelShape.hasCustomTorso()) return;
        ModelPart body = bones.get(NpcBone.BODY.id);
        ModelPart chest = bones.get(NpcBone.CHEST.id);
        if (body == null) return;
        if (body.visible && !body.skipDraw) {
            stack.pushPose();
            root.translateAndRotate(stack);
            body.translateAndRotate(stack);
            // Drawn through dentBuffer, so a scene touch on this bone bends the shaped surface.
            renderTorsoFrustum(dentBuffer(stack, out, "body"), stack.last(), light, overlay, color,
                    currentModelShape.waistWidth * 0.5f, currentModelShape.hipWidth * 0.5f,
                    -6f, 0f, -2f, 2f, 20f, 28f, 26f, 32f, 32f, 40f, 16f, 20f,
                    28f, 32f, false, false);
            stack.popPose();
        }
        if (chest != null && chest.visible && !chest.skipDraw) {
            stack.pushPose();
            root.translateAndRotate(stack);
            body.translateAndRotate(stack);
            chest.translateAndRotate(stack);
            renderTorsoFrustum(dentBuffer(stack, out, "chest"), stack.last(), light, overlay, color,
                    currentModelShape.torsoWidth * 0.5f, currentModelShape.waistWidth * 0.5f,
                    -6f, 0f, -2f, 2f, 20f, 28f, 20f, 26f, 32f, 40f, 16f, 20f,
                    28f, 32f, true, false);
            stack.popPose();
        }
    }

    /**
     * Outer torso layer drawn as quads: the shaped outer when the custom shape has a second
     * layer, otherwise a flat shell whose chest front is emitted per texel so that cells covered
     * by the breast can be left out. Skipped for 3D skin layers.
     */
    protected void renderAdaptiveChestOuter(PoseStack poseStack, VertexConsumer buffer, int light,
                                            int overlay, int color) {
        // The original buffer is kept because buffer is swapped for a per-bone dent wrapper
        // further down.
        VertexConsumer originalBuffer = buffer;
        if (currentModelShape != null && currentModelShape.hasCustomTorso()
                && currentModelShape.shapeSecondLayer) {
            renderShapedTorsoOuter(poseStack, buffer, light, overlay, color);
            return;
        }
        // 3D skin layers draw their own outer geometry, so the flat shell is skipped.
        if (currentSkinLayers3d) return;
        ModelPart body = bones.get(NpcBone.BODY.id);
        ModelPart chest = bones.get(NpcBone.CHEST.id);
        if (body == null || chest == null) return;
        if (body.visible && !body.skipDraw) {
            poseStack.pushPose();
            root.translateAndRotate(poseStack);
            body.translateAndRotate(poseStack);
            PoseStack.Pose lowerPose = poseStack.last();
            buffer = dentBuffer(poseStack, originalBuffer, "body");
            // The body's outer shell is 0.25 outside the 8x6x4 base on x and z; it has front, back
            // and sides only.
            float x0 = -4.25f, x1 = 4.25f, y0 = -6f, y1 = 0f, z0 = -2.25f, z1 = 2.25f;
            breastFront(buffer, lowerPose, x0, x1, y0, y1, z0, 20f, 42f, 28f, 48f, color, overlay, light);
            breastBack(buffer, lowerPose, x0, x1, y0, y1, z1, 32f, 42f, 40f, 48f, color, overlay, light);
            breastWest(buffer, lowerPose, x0, y0, y1, z0, z1, 16f, 42f, 20f, 48f, color, overlay, light);
            breastEast(buffer, lowerPose, x1, y0, y1, z0, z1, 28f, 42f, 32f, 48f, color, overlay, light);
            poseStack.popPose();
        }
        buffer = originalBuffer;
        if (!chest.visible || chest.skipDraw) return;
        poseStack.pushPose();
        root.translateAndRotate(poseStack);
        body.translateAndRotate(poseStack);
        chest.translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.last();

        // back, sides and top as whole faces; the front follows per texel below
        float x0 = -4.25f, x1 = 4.25f, y0 = -6f, y1 = 0f, z0 = -2.25f, z1 = 2.25f;
        // The dent wrapper is rebuilt in chest space, since it captured the body matrix above.
        buffer = dentBuffer(poseStack, originalBuffer, "chest");
        breastBack(buffer, pose, x0, x1, y0, y1, z1, 32f, 36f, 40f, 42f, color, overlay, light);
        breastWest(buffer, pose, x0, y0, y1, z0, z1, 16f, 36f, 20f, 42f, color, overlay, light);
        breastEast(buffer, pose, x1, y0, y1, z0, z1, 28f, 36f, 32f, 42f, color, overlay, light);
        breastTop(buffer, pose, x0, x1, y0, z0, z1, 20f, 32f, 28f, 36f, color, overlay, light);

        // The chest front is split into scale x scale cells: at scale 2 that is 16 columns by 12
        // rows of 0.5-pixel cells.
        int scale = BreastData.safePixelScale(currentSkinScale);
        int width = 8 * scale, rows = 6 * scale;
        float step = 1f / scale;
        for (int row = 0; row < rows; row++) for (int px = 0; px < width; px++) {
            // Only rows below the first skin pixel can give way to the breast. With pixel volume
            // only cells whose mask pixel is set are left out; without it, every such row is left
            // out.
            boolean followsBreast = adaptiveChestOuter && currentBreastData != null && row >= scale
                    && (!currentBreastData.pixelVolume || currentBreastData.volumePixelAt(px, row - scale, scale));
            if (followsBreast) continue;
            float cellX0 = -4f + px * step, cellX1 = cellX0 + step;
            // The first and last columns stretch 0.25 outward to meet the side faces at ±4.25.
            if (px == 0) cellX0 -= 0.25f; // edge cells reach out to the side faces
            if (px == width - 1) cellX1 += 0.25f;
            float cellY0 = y0 + row * step, cellY1 = cellY0 + step;
            breastFront(buffer, pose, cellX0, cellX1, cellY0, cellY1, z0,
                    20f + px * step, 36f + row * step, 20f + (px + 1f) * step, 36f + (row + 1f) * step,
                    color, overlay, light);
            // The last row adds a strip from the shell front at -2.25 back to the base front at
            // -2, closing the shell's underside. At scale 1, column 3 of row 5 covers x -1..0 with
            // texture (23,41)-(24,42).
            if (row == rows - 1) breastBottom(buffer, pose, cellX0, cellX1, cellY1, z0, -2f,
                    20f + px * step, 36f + row * step, 20f + (px + 1f) * step, 36f + (row + 1f) * step,
                    color, overlay, light);
        }
        poseStack.popPose();
    }

    /** Outer layer of a custom torso shape, 0.25 pixels outside the shaped base. */
    protected void renderShapedTorsoOuter(PoseStack stack, VertexConsumer out,
                                          int light, int overlay, int color) {
        ModelPart body = bones.get(NpcBone.BODY.id);
        ModelPart chest = bones.get(NpcBone.CHEST.id);
        if (body == null || currentModelShape == null) return;
        if (body.visible && !body.skipDraw) {
            stack.pushPose();
            root.translateAndRotate(stack);
            body.translateAndRotate(stack);
            renderTorsoFrustum(dentBuffer(stack, out, "body"), stack.last(), light, overlay, color,
                    currentModelShape.waistWidth * 0.5f + 0.25f,
                    currentModelShape.hipWidth * 0.5f + 0.25f,
                    -6f, 0f, -2.25f, 2.25f, 20f, 28f, 42f, 48f, 32f, 40f,
                    16f, 20f, 28f, 32f, false, false);
            stack.popPose();
        }
        // The chest outer front is drawn per texel below, so the frustum is told to skip its own
        // front.
        if (chest == null || !chest.visible || chest.skipDraw) return;
        stack.pushPose();
        root.translateAndRotate(stack);
        body.translateAndRotate(stack);
        chest.translateAndRotate(stack);
        PoseStack.Pose pose = stack.last();
        float top = currentModelShape.torsoWidth * 0.5f + 0.25f;
        float waist = currentModelShape.waistWidth * 0.5f + 0.25f;
        out = dentBuffer(stack, out, "chest");
        renderShapedChestOuterFront(out, pose, light, overlay, color, top, waist);
        renderTorsoFrustum(out, pose, light, overlay, color, top, waist, -6f, 0f,
                -2.25f, 2.25f, 20f, 28f, 36f, 42f, 32f, 40f, 16f, 20f,
                28f, 32f, true, true);
        stack.popPose();
    }

    /** Per-texel front of the shaped chest outer, clipped to the taper of each row. */
    protected void renderShapedChestOuterFront(VertexConsumer out, PoseStack.Pose pose, int light,
                                               int overlay, int color, float topHalf, float bottomHalf) {
        int scale = BreastData.safePixelScale(currentSkinScale);
        int width = 8 * scale, rows = 6 * scale;
        float step = 1f / scale;
        for (int row = 0; row < rows; row++) {
            // Each row tapers from its top half-width to its bottom half-width, interpolated over
            // the chest height.
            float rowT0 = (float) row / rows, rowT1 = (row + 1f) / rows;
            float h0 = lerp(rowT0, topHalf, bottomHalf), h1 = lerp(rowT1, topHalf, bottomHalf);
            float y0 = -6f + row * step, y1 = y0 + step;
            for (int px = 0; px < width; px++) {
                boolean followsBreast = adaptiveChestOuter && currentBreastData != null && row >= scale
                        && (!currentBreastData.pixelVolume || currentBreastData.volumePixelAt(px, row - scale, scale));
                if (followsBreast) continue;
                float f0 = (float) px / width, f1 = (px + 1f) / width;
                // Texture columns are spread over the widest half-width, never under 4.25. Each
                // column edge is clamped to the row's taper; a cell clamped to zero width on both
                // edges is dropped. For example, with half-width 2, column 0 spans -4.25..-3.19,
                // so both edges clamp to -2 and the cell is skipped.
                float reference = Math.max(4.25f, Math.max(topHalf, bottomHalf));
                float xt0 = Mth.clamp(lerp(f0, -reference, reference), -h0, h0);
                float xt1 = Mth.clamp(lerp(f1, -reference, reference), -h0, h0);
                float xb0 = Mth.clamp(lerp(f0, -reference, reference), -h1, h1);
                float xb1 = Mth.clamp(lerp(f1, -reference, reference), -h1, h1);
                if (xt0 == xt1 && xb0 == xb1) continue;
                torsoFront(out, pose, xt0, xt1, xb0, xb1, y0, y1, -2.25f,
                        20f + px * step, 20f + (px + 1f) * step,
                        36f + row * step, 36f + (row + 1f) * step, reference, color, overlay, light);
            }
        }
    }

    /** A torso segment whose width tapers from topHalf to bottomHalf, with optional top cap and front. */
    protected static void renderTorsoFrustum(VertexConsumer out, PoseStack.Pose pose, int light, int overlay,
                                             int color, float topHalf, float bottomHalf,
                                             float y0, float y1, float z0, float z1,
                                             float frontU0, float frontU1, float v0, float v1,
                                             float backU0, float backU1, float westU0, float westU1,
                                             float eastU0, float eastU1, boolean topCap, boolean skipFront) {
        // Base and outer layers are told apart by depth: beyond ±2.1 the texture spans at least
        // 4.25, otherwise at least 4, or the widest half if larger.
        if (!skipFront) torsoFront(out, pose, -topHalf, topHalf, -bottomHalf, bottomHalf, y0, y1, z0,
                frontU0, frontU1, v0, v1, Math.max(z0 < -2.1f ? 4.25f : 4f, Math.max(topHalf, bottomHalf)),
                color, overlay, light);
        torsoBack(out, pose, -topHalf, topHalf, -bottomHalf, bottomHalf, y0, y1, z1,
                backU0, backU1, v0, v1, Math.max(z1 > 2.1f ? 4.25f : 4f, Math.max(topHalf, bottomHalf)),
                color, overlay, light);
        torsoWest(out, pose, -topHalf, -bottomHalf, y0, y1, z0, z1,
                westU0, westU1, v0, v1, color, overlay, light);
        torsoEast(out, pose, topHalf, bottomHalf, y0, y1, z0, z1,
                eastU0, eastU1, v0, v1, color, overlay, light);
        // The cap takes the 4 rows above the front texture: the chest base front at row 20 gives a
        // cap at rows 16..20, and the outer at 36 gives 32..36.
        if (topCap) breastTop(out, pose, -topHalf, topHalf, y0, z0, z1,
                frontU0, v0 - 4f, frontU1, v0, color, overlay, light);
    }

    /**
     * u comes from x: 24 + x * 4 / referenceHalf, so -reference maps to 20 and +reference to 28.
     * For example, reference 5 puts x = -4 at u 20.8.
     */
    protected static void torsoFront(VertexConsumer b, PoseStack.Pose p, float xt0, float xt1,
                                     float xb0, float xb1, float y0, float y1, float z, float u0, float u1,
                                     float v0, float v1, float referenceHalf, int color, int overlay, int light) {
        Vector3f n = p.transformNormal(0, 0, -1, new Vector3f());
        // texture u is proportional to x, so the 8-texel front spans -referenceHalf..referenceHalf
        float density = 4f / referenceHalf;
        breastEdgeVertex(b, p.pose(), xt1, y0, z, 24f + xt1 * density, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xt0, y0, z, 24f + xt0 * density, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xb0, y1, z, 24f + xb0 * density, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xb1, y1, z, 24f + xb1 * density, v1, color, overlay, light, n);
    }

    /**
     * Back u is 36 + x * density, spanning 32..40 across the reference width.
     */
    protected static void torsoBack(VertexConsumer b, PoseStack.Pose p, float xt0, float xt1,
                                    float xb0, float xb1, float y0, float y1, float z, float u0, float u1,
                                    float v0, float v1, float referenceHalf, int color, int overlay, int light) {
        Vector3f n = p.transformNormal(0, 0, 1, new Vector3f());
        float density = 4f / referenceHalf;
        breastEdgeVertex(b, p.pose(), xt0, y0, z, 36f + xt0 * density, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xt1, y0, z, 36f + xt1 * density, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xb1, y1, z, 36f + xb1 * density, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xb0, y1, z, 36f + xb0 * density, v1, color, overlay, light, n);
    }

    protected static void torsoWest(VertexConsumer b, PoseStack.Pose p, float xt, float xb,
                                    float y0, float y1, float z0, float z1,
                                    float u0, float u1, float v0, float v1,
                                    int color, int overlay, int light) {
        // The side normal tilts with the taper. For example, xt -5, xb -4 and height 6 give about
        // (-0.986, 0.164), leaning toward +y, downward in model space. Untapered it is exactly
        // (-1,0,0).
        Vector3f local = new Vector3f(-(y1 - y0), xb - xt, 0f).normalize();
        Vector3f n = p.transformNormal(local.x(), local.y(), 0f, new Vector3f());
        breastEdgeVertex(b, p.pose(), xt, y0, z0, u0, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xt, y0, z1, u1, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xb, y1, z1, u1, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xb, y1, z0, u0, v1, color, overlay, light, n);
    }

    protected static void torsoEast(VertexConsumer b, PoseStack.Pose p, float xt, float xb,
                                    float y0, float y1, float z0, float z1,
                                    float u0, float u1, float v0, float v1,
                                    int color, int overlay, int light) {
        // Mirror of the west normal: xt 5, xb 4 and height 6 give about (0.986, 0.164).
        Vector3f local = new Vector3f(y1 - y0, -(xb - xt), 0f).normalize();
        Vector3f n = p.transformNormal(local.x(), local.y(), 0f, new Vector3f());
        breastEdgeVertex(b, p.pose(), xt, y0, z1, u1, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xt, y0, z0, u0, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xb, y1, z0, u0, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), xb, y1, z1, u1, v1, color, overlay, light, n);
    }

    /**
     * Fills a skin's cut-out waist with per-texel blocks following the cached waist profile,
     * for the lower body and/or the chest. Not used with a custom torso shape.
     */
    protected void renderWaistBacking(PoseStack poseStack, VertexConsumer buffer, int light,
                                      int overlay, int color) {
        // A custom torso draws its own surfaces, so skin-based backing is skipped.
        if (currentModelShape != null && currentModelShape.hasCustomTorso()) return;
        SkinCache.WaistProfile profile = SkinCache.waistProfile(currentSkinKey);
        if (profile == null) return;
        ModelPart body = bones.get(NpcBone.BODY.id);
        ModelPart chest = bones.get(NpcBone.CHEST.id);
        if (body == null || !body.visible) return;
        // Profile rows run chest first, rows 0..halfRows-1, then body, rows
        // halfRows..2*halfRows-1, with 6 rows per skin pixel per half.
        int halfRows = 6 * profile.scale();

        if (profile.lowerCut() && !body.skipDraw) {
            poseStack.pushPose();
            root.translateAndRotate(poseStack);
            body.translateAndRotate(poseStack);
            renderTorsoBlocks(buffer, poseStack.last(), light, overlay, color, profile, halfRows, halfRows);
            poseStack.popPose();
        }
        if (profile.upperCut() && chest != null && chest.visible && !chest.skipDraw) {
            poseStack.pushPose();
            root.translateAndRotate(poseStack);
            body.translateAndRotate(poseStack);
            chest.translateAndRotate(poseStack);
            renderTorsoBlocks(buffer, poseStack.last(), light, overlay, color,
                    profile, 0, halfRows);
            poseStack.popPose();
        }
    }

    // One block per profile texel in the given rows; sides, tops and bottoms only at the silhouette edges.
    protected static void renderTorsoBlocks(VertexConsumer buffer, PoseStack.Pose pose, int light,
                                            int overlay, int color, SkinCache.WaistProfile profile,
                                            int rowStart, int rowCount) {
        int scale = profile.scale(); int width = 8 * scale; float step = 1f / scale;
        float[] vs = profile.sampleV(); int[] first = profile.firstPixel(), last = profile.lastPixel();
        float[][] fillU = profile.fillU();
        for (int localRow = 0; localRow < rowCount; localRow++) {
            int row = rowStart + localRow;
            // A row whose last pixel comes before its first has nothing to fill.
            if (last[row] < first[row]) continue;
            float y0 = -6f + localRow * step, y1 = y0 + step;
            for (int px = first[row]; px <= last[row]; px++) {
                float x0 = -4f + px * step, x1 = x0 + step;
                // Every quad collapses its texture to one point, so each block takes the flat
                // colour of a single texel. Back u is mirrored from the far end: column 0 at scale
                // 1 samples 39.5.
                float u = fillU[row][px], backU = 40f - (px + 0.5f) * step, v = vs[row];
                // Front and back sit 0.002 outside the base faces at ±2, so they cover the cut-out
                // without fighting the base surface.
                breastFront(buffer, pose, x0, x1, y0, y1, -2.002f, u, v, u, v, color, overlay, light);
                breastBack(buffer, pose, x0, x1, y0, y1, 2.002f, backU, v, backU, v, color, overlay, light);
                if (px == first[row]) renderWaistSide(buffer, pose, x0, y0, y1, v, false, scale, color, overlay, light);
                if (px == last[row]) renderWaistSide(buffer, pose, x1, y0, y1, v, true, scale, color, overlay, light);
                // A top or bottom is drawn only where the row above or below is empty, or at the
                // start or end of this segment.
                if (localRow == 0 || !waistPixelPresent(profile, row - 1, px))
                    breastTop(buffer, pose, x0, x1, y0, -2f, 2f, u, v, u, v, color, overlay, light);
                if (localRow + 1 == rowCount || !waistPixelPresent(profile, row + 1, px))
                    breastBottom(buffer, pose, x0, x1, y1, -2f, 2f, u, v, u, v, color, overlay, light);
            }
        }
    }

    protected static void renderWaistSide(VertexConsumer buffer, PoseStack.Pose pose, float x,
                                          float y0, float y1, float v, boolean east, int scale,
                                          int color, int overlay, int light) {
        // Each side is split into 4*scale depth slices, each with its own texel. West u runs from
        // 19.5 at the front down to 16.5, east from 28.5 up to 31.5, at scale 1.
        float step = 1f / scale; int depthPixels = 4 * scale;
        for (int depth = 0; depth < depthPixels; depth++) {
            float z0 = -2f + depth * step, z1 = z0 + step;
            float sideU = east ? 28f + (depth + 0.5f) * step : 20f - (depth + 0.5f) * step;
            if (east) breastEast(buffer, pose, x, y0, y1, z0, z1, sideU, v, sideU, v, color, overlay, light);
            else breastWest(buffer, pose, x, y0, y1, z0, z1, sideU, v, sideU, v, color, overlay, light);
        }
    }

    protected static boolean waistPixelPresent(SkinCache.WaistProfile profile, int row, int pixel) {
        // Out-of-range rows and empty rows (last before first) always count as absent.
        return row >= 0 && row < profile.firstPixel().length
                && pixel >= profile.firstPixel()[row] && pixel <= profile.lastPixel()[row];
    }

    protected void renderBreastGeometry(PoseStack poseStack, VertexConsumer buffer, int light,
                                        int overlay, int color) {
        // Jacket flags come from the jacket parts, so the preview mask and highlight can hide a
        // jacket without hiding its breast.
        if (!rightBreast.visible && !leftBreast.visible) return;
        ModelPart body = bones.get(NpcBone.BODY.id);
        ModelPart chest = bones.get(NpcBone.CHEST.id);
        if (body == null || chest == null) return;
        if (rightBreast.visible && !rightBreast.skipDraw)
            renderBreastHalf(poseStack, buffer, light, overlay, color, body, chest, rightBreast, true,
                    rightBreastJacket.visible && !rightBreastJacket.skipDraw);
        if (leftBreast.visible && !leftBreast.skipDraw)
            renderBreastHalf(poseStack, buffer, light, overlay, color, body, chest, leftBreast, false,
                    leftBreastJacket.visible && !leftBreastJacket.skipDraw);
    }

    protected void renderBreastHalf(PoseStack poseStack, VertexConsumer buffer, int light,
                                    int overlay, int color, ModelPart body, ModelPart chest,
                                    ModelPart breast, boolean right, boolean jacket) {
        poseStack.pushPose();
        root.translateAndRotate(poseStack);
        body.translateAndRotate(poseStack);
        chest.translateAndRotate(poseStack);
        breast.translateAndRotate(poseStack);

        // Right half x -4..0, left 0..4. Pixel volume samples rows 21..26 of the torso front at u
        // 20..28 across both halves.
        float x0 = right ? -4f : 0f, x1 = right ? 0f : 4f;
        PoseStack.Pose pose = poseStack.last();
        int texU = right ? 16 : 20;
        boolean pixelVolume = currentBreastData != null && currentBreastData.pixelVolume;
        if (pixelVolume) renderBreastPixels(buffer, pose, light, overlay, color, right,
                currentBreastData, -4f, 0f, 20f, 21f, currentSkinScale);
        else renderBreastBase(buffer, pose, light, overlay, color, x0, x1, texU);
        // Flat jackets are only for flat skins; 3D layers go through renderBreastSkinLayer3D
        // instead.
        if (jacket && !currentSkinLayers3d) {
            if (pixelVolume) renderBreastPixelLayerFlat(buffer, pose, light, overlay, color, right,
                    currentBreastData, currentSkinScale);
            else renderBreastJacketFlat(buffer, pose, light, overlay, color, right);
        }
        poseStack.popPose();
    }

    protected static void renderBreastPixelLayerFlat(VertexConsumer buffer, PoseStack.Pose pose,
                                                     int light, int overlay, int color, boolean right,
                                                     BreastData settings, int textureScale) {
        int scale = BreastData.safePixelScale(textureScale);
        // maskX runs over the full 8*scale width, so the right half reads columns 0..4*scale-1 and
        // the left the rest. Texture rows 37..42 are the chest outer front.
        int halfWidth = 4 * scale; int startX = right ? 0 : halfWidth;
        float step = 1f / scale; int height = 5 * scale;
        for (int y = 0; y < height; y++) for (int localX = 0; localX < halfWidth; localX++) {
            int maskX = startX + localX; if (!settings.volumePixelAt(maskX, y, scale)) continue;
            float x0 = right ? -4f + localX * step : localX * step, y0 = y * step;
            float x1 = x0 + step, y1 = y0 + step;
            float u0 = 20f + maskX * step, v0 = 37f + y * step, u1 = u0 + step, v1 = v0 + step;
            // The jacket front sits 0.12 ahead of the breast front at -4. Its faces reach back to
            // -4.002, and the bottom reaches all the way to z 0 at y1 + 0.01.
            float zFront = -4.12f, zBack = -4.002f;
            breastFront(buffer, pose, x0, x1, y0, y1, zFront, u0, v0, u1, v1, color, overlay, light);
            // Faces between two set cells are left out. Neighbours are tested over the whole mask,
            // so a set cell across the centre line also hides the shared face.
            if (y == 0 || !settings.volumePixelAt(maskX, y - 1, scale))
                breastTop(buffer, pose, x0, x1, y0, zFront, zBack, u0, v0, u1, v1, color, overlay, light);
            if (y + 1 == height || !settings.volumePixelAt(maskX, y + 1, scale))
                breastBottom(buffer, pose, x0, x1, y1 + 0.01f, zFront, 0f, u0, v0, u1, v1, color, overlay, light);
            if (maskX == 0 || !settings.volumePixelAt(maskX - 1, y, scale))
                breastWest(buffer, pose, x0, y0, y1, zFront, zBack, u0, v0, u1, v1, color, overlay, light);
            if (maskX + 1 == 8 * scale || !settings.volumePixelAt(maskX + 1, y, scale))
                breastEast(buffer, pose, x1, y0, y1, zFront, zBack, u0, v0, u1, v1, color, overlay, light);
        }
    }

    protected static void renderBreastPixels(VertexConsumer buffer, PoseStack.Pose pose,
                                             int light, int overlay, int color, boolean right,
                                             BreastData settings, float zFront, float zBack,
                                             float textureU, float textureV, int textureScale) {
        // Each set cell becomes a full voxel with all five faces, whatever its neighbours.
        int scale = BreastData.safePixelScale(textureScale);
        int halfWidth = 4 * scale; int startX = right ? 0 : halfWidth;
        float step = 1f / scale;
        for (int y = 0; y < 5 * scale; y++) for (int localX = 0; localX < halfWidth; localX++) {
            int maskX = startX + localX; if (!settings.volumePixelAt(maskX, y, scale)) continue;
            float x0 = right ? -4f + localX * step : localX * step;
            float x1 = x0 + step;
            renderBreastVoxel(buffer, pose, light, overlay, color, x0, x1, y * step,
                    (y + 1f) * step, zFront, zBack, textureU + maskX * step, textureV + y * step, step);
        }
    }

    /** Draws the breast jacket as 3D voxels, one per occupied texel, for skins with 3D layers. */
    public void renderBreastSkinLayer3D(PoseStack poseStack, VertexConsumer buffer,
                                        int light, int overlay, int color, int textureScale) {
        // A separate public pass. Each half needs its anchor and jacket visible and its anchor not
        // skipped.
        int scale = BreastData.safePixelScale(textureScale);
        if (rightBreast.visible && rightBreastJacket.visible && !rightBreast.skipDraw)
            renderBreastSkinHalf3D(poseStack, buffer, light, overlay, color, rightBreast, true, scale);
        if (leftBreast.visible && leftBreastJacket.visible && !leftBreast.skipDraw)
            renderBreastSkinHalf3D(poseStack, buffer, light, overlay, color, leftBreast, false, scale);
    }

    protected void renderBreastSkinHalf3D(PoseStack poseStack, VertexConsumer buffer, int light,
                                          int overlay, int color, ModelPart breast, boolean right,
                                          int scale) {
        ModelPart body = bones.get(NpcBone.BODY.id);
        ModelPart chest = bones.get(NpcBone.CHEST.id);
        if (body == null || chest == null) return;
        poseStack.pushPose();
        root.translateAndRotate(poseStack);
        body.translateAndRotate(poseStack);
        chest.translateAndRotate(poseStack);
        breast.translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.last();
        float step = 1f / scale;
        int pixelW = 4 * scale, pixelH = 5 * scale;
        float baseX = right ? -4f : 0f, baseU = right ? 20f : 24f;
        // The 3D jacket stands 0.24 ahead of the breast front, thicker than the flat jacket's
        // 0.12.
        float zFront = -4.24f, zBack = -4.002f;
        BreastData settings = currentBreastData;
        for (int py = 0; py < pixelH; py++) {
            // the last row is stretched down by 0.25
            float y0 = py * step, y1 = (py + 1f) * step + (py == pixelH - 1 ? 0.25f : 0f);
            // Texture rows start at 37, the chest outer front; left columns start at u 24, so u
            // equals 20 + maskX * step for both halves.
            float v = 37f + py * step;
            for (int px = 0; px < pixelW; px++) {
                int maskX = (right ? 0 : 4 * scale) + px;
                // Without settings or pixel volume every cell is drawn; otherwise only set mask
                // cells.
                if (settings != null && settings.pixelVolume && !settings.volumePixelAt(maskX, py, scale)) continue;
                float x0 = baseX + px * step, x1 = baseX + (px + 1f) * step;
                // widen the outer edge column on each side
                if (right && px == 0) x0 -= 0.2f;
                if (!right && px == pixelW - 1) x1 += 0.2f;
                float u = baseU + px * step;
                renderBreastVoxel(buffer, pose, light, overlay, color, x0, x1, y0, y1,
                        zFront, zBack, u, v, step);
                // Under the last row, or a cell with nothing below, a bottom runs from the
                // jacket's back to z 0.
                if (py == pixelH - 1 || settings != null && settings.pixelVolume
                        && !settings.volumePixelAt(maskX, py + 1, scale))
                    breastBottom(buffer, pose, x0, x1, y1 + 0.01f, zBack, 0f, u, v,
                            u + step, v + step, color, overlay, light);
            }
        }
        poseStack.popPose();
    }

    protected static void renderBreastVoxel(VertexConsumer buffer, PoseStack.Pose pose, int light,
                                            int overlay, int color, float x0, float x1, float y0,
                                            float y1, float zFront, float zBack, float u, float v,
                                            float texel) {
        // The back face is left out because it sits against the chest.
        breastFront(buffer, pose, x0, x1, y0, y1, zFront, u, v, u + texel, v + texel, color, overlay, light);
        breastTop(buffer, pose, x0, x1, y0, zFront, zBack, u, v, u + texel, v + texel, color, overlay, light);
        breastBottom(buffer, pose, x0, x1, y1, zFront, zBack, u, v, u + texel, v + texel, color, overlay, light);
        breastWest(buffer, pose, x0, y0, y1, zFront, zBack, u, v, u + texel, v + texel, color, overlay, light);
        breastEast(buffer, pose, x1, y0, y1, zFront, zBack, u, v, u + texel, v + texel, color, overlay, light);
    }

    protected static void renderBreastBase(VertexConsumer buffer, PoseStack.Pose pose, int light,
                                           int overlay, int color, float x0, float x1, int texU) {
        // The base breast is 4 wide, 5 tall and 4 deep, from z -4 back to the chest at 0.
        float y0 = 0f, y1 = 5f, zFront = -4f, zBack = 0f;
        // Front u is texU+4..texU+8: 20..24 for the right half and 24..28 for the left, rows
        // 21..26 of the torso front.
        breastFront(buffer, pose, x0, x1, y0, y1, zFront, texU + 4, 21f, texU + 8, 26f, color, overlay, light);
        breastBottom(buffer, pose, x0, x1, y1, zFront, zBack, texU + 4, 25f, texU + 8, 26f, color, overlay, light);
        breastTop(buffer, pose, x0, x1, y0, zFront, zBack, texU + 4, 21f, texU + 8, 22f, color, overlay, light);
        // The right half's west side reads u 16..20 and the left half's east side u 28..32, the
        // torso side strips.
        breastWest(buffer, pose, x0, y0, y1, zFront, zBack, texU, 21f, texU + 4, 26f, color, overlay, light);
        breastEast(buffer, pose, x1, y0, y1, zFront, zBack, texU + 8, 21f, texU + 12, 26f, color, overlay, light);
    }

    protected static void renderBreastJacketFlat(VertexConsumer buffer, PoseStack.Pose pose, int light,
                                                 int overlay, int color, boolean right) {
        float x0 = right ? -4f : 0f, x1 = right ? 0f : 4f;
        // Texture from the chest outer front: u 20..24 right or 24..28 left, rows 37..42.
        float u0 = right ? 20f : 24f;
        float zFront = -4.12f, zBack = -4.002f;
        breastFront(buffer, pose, x0, x1, 0f, 5f, zFront, u0, 37f, u0 + 4f, 42f, color, overlay, light);
        breastTop(buffer, pose, x0, x1, 0f, zFront, zBack, u0, 37f, u0 + 4f, 38f, color, overlay, light);
        // Only the outer side gets a side face; the bottom reaches back to z 0 just below y 5.
        breastBottom(buffer, pose, x0, x1, 5.01f, zFront, 0f, u0, 41f, u0 + 4f, 42f, color, overlay, light);
        if (right) breastWest(buffer, pose, x0, 0f, 5f, zFront, zBack, u0, 37f, u0 + 1f, 42f, color, overlay, light);
        else breastEast(buffer, pose, x1, 0f, 5f, zFront, zBack, u0 + 3f, 37f, u0 + 4f, 42f, color, overlay, light);
    }

    protected static void breastFront(VertexConsumer b, PoseStack.Pose p, float x0, float x1, float y0,
                                      float y1, float z, float u0, float v0, float u1, float v1,
                                      int color, int overlay, int light) {
        // Emits exactly four vertices, one quad, in the order top-right, top-left, bottom-left,
        // bottom-right. u0 and u1 land on x0 and x1, so callers passing u0 == u1 get one flat
        // texel.
        Vector3f n = p.transformNormal(0, 0, -1, new Vector3f());
        breastEdgeVertex(b, p.pose(), x1, y0, z, u1, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x0, y0, z, u0, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x0, y1, z, u0, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x1, y1, z, u1, v1, color, overlay, light, n);
    }

    protected static void breastBack(VertexConsumer b, PoseStack.Pose p, float x0, float x1, float y0,
                                     float y1, float z, float u0, float v0, float u1, float v1,
                                     int color, int overlay, int light) {
        // Reversed corner order against the front, with its normal facing +Z.
        Vector3f n = p.transformNormal(0, 0, 1, new Vector3f());
        breastEdgeVertex(b, p.pose(), x0, y0, z, u0, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x1, y0, z, u1, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x1, y1, z, u1, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x0, y1, z, u0, v1, color, overlay, light, n);
    }

    protected static void breastBottom(VertexConsumer b, PoseStack.Pose p, float x0, float x1, float y,
                                       float z0, float z1, float u0, float v0, float u1, float v1,
                                       int color, int overlay, int light) {
        // +Y points down in model space, so this faces the underside.
        Vector3f n = p.transformNormal(0, 1, 0, new Vector3f());
        breastEdgeVertex(b, p.pose(), x0, y, z0, u0, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x1, y, z0, u1, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x1, y, z1, u1, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x0, y, z1, u0, v1, color, overlay, light, n);
    }

    protected static void breastTop(VertexConsumer b, PoseStack.Pose p, float x0, float x1, float y,
                                    float z0, float z1, float u0, float v0, float u1, float v1,
                                    int color, int overlay, int light) {
        // Corners run from z1 to z0, giving the winding opposite to breastBottom.
        Vector3f n = p.transformNormal(0, -1, 0, new Vector3f());
        breastEdgeVertex(b, p.pose(), x0, y, z1, u0, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x1, y, z1, u1, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x1, y, z0, u1, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x0, y, z0, u0, v0, color, overlay, light, n);
    }

    protected static void breastWest(VertexConsumer b, PoseStack.Pose p, float x, float y0, float y1,
                                     float z0, float z1, float u0, float v0, float u1, float v1,
                                     int color, int overlay, int light) {
        // Faces -X at the given x, corners ordered front to back at each height.
        Vector3f n = p.transformNormal(-1, 0, 0, new Vector3f());
        breastEdgeVertex(b, p.pose(), x, y0, z0, u0, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x, y0, z1, u1, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x, y1, z1, u1, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x, y1, z0, u0, v1, color, overlay, light, n);
    }

    protected static void breastEast(VertexConsumer b, PoseStack.Pose p, float x, float y0, float y1,
                                     float z0, float z1, float u0, float v0, float u1, float v1,
                                     int color, int overlay, int light) {
        // Mirror of breastWest for +X, starting at the back edge.
        Vector3f n = p.transformNormal(1, 0, 0, new Vector3f());
        breastEdgeVertex(b, p.pose(), x, y0, z1, u1, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x, y0, z0, u0, v0, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x, y1, z0, u0, v1, color, overlay, light, n);
        breastEdgeVertex(b, p.pose(), x, y1, z1, u1, v1, color, overlay, light, n);
    }

    /** Emits one vertex; positions are in pixels (1/16 block) and texture coordinates in 64x64 texels. */
    protected static void breastEdgeVertex(VertexConsumer buffer, Matrix4f matrix, float x, float y, float z,
                                           float u, float v, int color, int overlay, int light,
                                           Vector3f normal) {
        // Divides by 16 so pixel coordinates match the stack's block units and by 64 for the 64x64
        // texture; the normal is already in view space from the caller.
        Vector3f point = matrix.transformPosition(x / 16f, y / 16f, z / 16f, new Vector3f());
        buffer.addVertex(point.x(), point.y(), point.z(), color, u / 64f, v / 64f,
                overlay, light, normal.x(), normal.y(), normal.z());
    }
}
