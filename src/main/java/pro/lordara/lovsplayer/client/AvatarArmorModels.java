/*
 * Part trees for AvatarArmorModel on the 64x32 vanilla armor texture. The top-level parts keep the
 * vanilla humanoid armor layout, so the plain layout draws like vanilla armor. Each limb's own
 * cubes cover only its upper segment; its "lower" and "joint" children cover the lower segment and
 * the bend between them. lower_body and upper_body split the torso at the waist for the BODY and
 * CHEST bones. All boxes are in the rig's bone space (see SharedBodyModel.createLayer), because
 * AvatarArmorModel zeroes each part's pose and places it by the bone transform alone.
 */
package pro.lordara.lovsplayer.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class AvatarArmorModels {
    /** Leggings. */
    static LayerDefinition createInner() { return create(0.5f); }

    /** Helmet, chestplate and boots. */
    static LayerDefinition createOuter() { return create(1.0f); }

    /**
     * Every limb is 12 pixels long, as in vanilla: an upper segment of 7 from the limb pivot and a
     * lower segment of 7 from the lower bone, which sits 4 (arm) or 6 (leg) pixels down the limb,
     * so the two overlap by 2 pixels. The torso is two 6-pixel halves below the chest and body
     * pivots.
     */
    private static LayerDefinition create(float grow) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeDeformation full = new CubeDeformation(grow);
        // Lower pieces are pulled in by 0.02 on x and z, so where they overlap the upper piece they
        // sit inside it instead of sharing its faces. Joints shrink twice as much and do not grow in
        // y, so a straight limb hides them.
        CubeDeformation overlap = new CubeDeformation(grow - 0.02f, grow, grow - 0.02f);
        CubeDeformation joint = new CubeDeformation(grow - 0.04f, 0.0f, grow - 0.04f);

        // Head bone space is the vanilla head space: pivot at the neck, box above it.
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4, -8, -4, 8, 8, 8, full), PartPose.ZERO);
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0)
                .addBox(-4, -8, -4, 8, 8, 8, full.extend(0.5f)), PartPose.ZERO);
        // The whole torso hangs from the neck for the plain layout; the rig draws the two halves.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4, 0, -2, 8, 12, 4, full), PartPose.ZERO);
        // Chest and body bones both pivot at the bottom of their 6-pixel half. (16,16) maps the chest
        // front to rows 20..26 and (16,22) the body front to rows 26..32, splitting the vanilla torso.
        root.addOrReplaceChild("upper_body", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4, -6, -2, 8, 6, 4, full), PartPose.offset(0, 6, 0));
        root.addOrReplaceChild("lower_body", CubeListBuilder.create().texOffs(16, 22)
                .addBox(-4, -6, -2, 8, 6, 4, overlap), PartPose.offset(0, 12, 0));

        // Arms: the shoulder pivot is the vanilla one (x ±5, y 2) and the forearm pivots at arm y 4.
        // The lower texture offset starts 5 rows down, like the rig's; the joint spans rows 25..27
        // around the elbow row 26.
        limb(root, "right_arm", false, -3, -2, 4, 40, 16, PartPose.offset(-5, 2, 0), full, overlap, joint);
        limb(root, "left_arm", true, -1, -2, 4, 40, 16, PartPose.offset(5, 2, 0), full, overlap, joint);
        // Legs: hip pivots at x ±1.9, y 12, and the shin pivots at leg y 6.
        limb(root, "right_leg", false, -2, 0, 6, 0, 16, PartPose.offset(-1.9f, 12, 0), full, overlap, joint);
        limb(root, "left_leg", true, -2, 0, 6, 0, 16, PartPose.offset(1.9f, 12, 0), full, overlap, joint);
        return LayerDefinition.create(mesh, 64, 32);
    }

    /**
     * Adds a limb whose box starts at x and top, and whose lower bone pivots at bend; left limbs
     * mirror the texture as in vanilla. The children are offset by bend only for the plain layout;
     * the rig layout ignores part offsets.
     */
    private static void limb(PartDefinition root, String name, boolean mirror, float x, float top, float bend,
                             int u, int v, PartPose pose, CubeDeformation full, CubeDeformation overlap,
                             CubeDeformation joint) {
        PartDefinition limb = root.addOrReplaceChild(name, CubeListBuilder.create().mirror(mirror).texOffs(u, v)
                .addBox(x, top, -2, 4, 7, 4, full), pose);
        limb.addOrReplaceChild("lower", CubeListBuilder.create().mirror(mirror).texOffs(u, v + 5)
                .addBox(x, -1, -2, 4, 7, 4, overlap), PartPose.offset(0, bend, 0));
        limb.addOrReplaceChild("joint", CubeListBuilder.create().mirror(mirror).texOffs(u, v + 5)
                .addBox(x, -1, -2, 4, 2, 4, joint), PartPose.offset(0, bend, 0));
    }

    private AvatarArmorModels() {}
}
