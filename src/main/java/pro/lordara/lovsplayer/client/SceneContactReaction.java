/*
 * Turns a squeeze stroke into a per-frame reaction: two soft-contact simulations (right and left),
 * a smoothed contact level, and the last pressure and cursor values. update must run each frame
 * before apply, face and head, because those only read what it stores. Inside update, each contact
 * point is moved into the part's local space in model pixels and tested against a box.
 * Frame-to-frame motion of that point becomes torque, and every half is stepped. When the state
 * weight drops to zero, everything resets at once.
 */
package pro.lordara.lovsplayer.client;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import pro.lordara.lovsplayer.body.SoftContactPhysics;
import pro.lordara.lovsplayer.facial.FacialActing;
import pro.lordara.lovsplayer.facial.FacialPose;
import pro.lordara.lovsplayer.npc.BreastData;

/** Local body/face/head response to a continuous squeeze. */
public final class SceneContactReaction {
    /**
     * Index 0 is the right side and index 1 the left, matching the frame names in update and the
     * argument order of apply(right, left).
     */
    public final SoftContactPhysics[] halves = {new SoftContactPhysics(), new SoftContactPhysics()};
    /**
     * Scratch values overwritten on every update call; their contents mean nothing between calls.
     */
    private final Matrix4f inverse = new Matrix4f();
    private final Matrix4f partFrame = new Matrix4f();
    private final Vector3f point = new Vector3f();
    private final Vector3f normal = new Vector3f();
    /**
     * Last local contact point per side. It is read only when that side was also touching on the
     * previous update, so the first frame of a new contact gives zero torque.
     */
    private final Vector3f[] previous = {new Vector3f(), new Vector3f()};
    private final boolean[] touching = new boolean[2];
    /**
     * Eased toward the desired amount: with dt 4 the factor is 1 - e^-1, about 0.63 of the
     * remaining gap.
     */
    private float contact;
    private float pressure;
    private float horizontal;
    private float vertical;
    /**
     * Sum of non-negative dt, used as the clock for the blink and head-sway phases.
     */
    private double age;
    public boolean separate;

    public void clear() {
        contact = pressure = horizontal = vertical = 0.0F;
        age = 0.0;
        separate = false;
        for (SoftContactPhysics half : halves) {
            half.clear();
        }
        Arrays.fill(touching, false);
    }

    public void update(SceneTouchRuntime host, ScenePetClient.State state, float dt, BreastData data, boolean visible) {
        // Desired is stroke depth relative to a sixteenth of the point's depth, capped at 1, then
        // scaled by weight. Example: point depth 8 gives 0.5; stroke depth 0.25 gives 0.5; with
        // weight 0.8 the result is 0.4. The 0.0001 floor avoids dividing by zero.
        float desired = state.weight > 0.0F
                ? Math.min(1.0F, host.stroke.depth / Math.max(0.0001F, state.point.depth / 16.0F)) * state.weight : 0.0F;
        expression(dt, desired, state.pressureAmount, state.x, state.y);
        // Cleared before the loop so the OR below reflects only this frame.
        separate = false;
        for (int side = 0; side < 2; side++) {
            boolean active = false;
            float lateral = 0.0F;
            float downward = 0.0F;
            float forwardTorque = 0.0F;
            float sideTorque = 0.0F;
            if (visible && desired > 0.001F) {
                // The inverse of the part frame maps the world contact into part space, and the
                // factor 16 converts it to model pixels for contains.
                host.surface.frame(side == 0 ? "right_breast" : "left_breast", partFrame);
                inverse.set(partFrame).invert();
                // The first of the two contacts that lands inside the box drives this side; the
                // break ignores the other one.
                for (int touch = 0; touch < 2; touch++) {
                    inverse.transformPosition(point.set(host.stroke.squeeze.contact[touch])).mul(16.0F);
                    if (!contains(side, point)) {
                        continue;
                    }
                    localNormal(partFrame, host.stroke.squeeze.contactNormal[touch], normal);
                    // Example: depth 0.03 with brush radius 0.1 gives a ratio of 0.3. At pressure
                    // 0 the force is 0.3 × 0.18 = 0.054; at pressure 1 it would be 0.234, so the
                    // cap brings it to 0.14.
                    float force = Math.min(0.14F, host.stroke.depth
                            / Math.max(0.06F, host.stroke.squeeze.brushRadius) * (0.18F + 0.60F * pressure));
                    // Only the magnitudes of the normal's x and z axes split the force, so the
                    // push direction sign is dropped.
                    lateral = force * Math.abs(normal.x);
                    downward = force * Math.abs(normal.z);
                    // Torque is the local point's velocity times 4, clamped to ±4, then scaled by
                    // desired. Example: a y move of 0.2 over dt 0.5 gives 1.6.
                    if (touching[side] && dt > 0.0F) {
                        forwardTorque = Math.max(-4.0F, Math.min(4.0F,
                                (point.y - previous[side].y) / dt * 4.0F)) * desired;
                        sideTorque = Math.max(-4.0F, Math.min(4.0F,
                                (point.x - previous[side].x) / dt * 4.0F)) * desired;
                    }
                    previous[side].set(point);
                    active = true;
                    break;
                }
            }
            // Stored even when false, so the next contact restarts without a torque jump.
            touching[side] = active;
            separate |= active;
            // Stepped on every update, even with zero inputs, so a released half can settle. Null
            // data turns physics off and uses a bounce of 1.
            halves[side].step(dt, lateral, downward, forwardTorque, sideTorque,
                    data != null && data.physics, data == null ? 1.0F : data.bounce);
        }
        // Separate weight eases toward 1 or 0 at rate 0.4 per unit of dt.
        host.stroke.squeeze.separateWeight += ((separate ? 1 : 0) - host.stroke.squeeze.separateWeight)
                * (1.0F - (float) Math.exp(-Math.max(0.0F, dt) * 0.4F));
        // Zero weight overrides the easing with a hard reset of contact, separate weight and both
        // halves.
        if (state.weight <= 0.0F) {
            contact = 0.0F;
            host.stroke.squeeze.separateWeight = 0.0F;
            for (SoftContactPhysics half : halves) {
                half.clear();
            }
            Arrays.fill(touching, false);
        }
    }

    void expression(float dt, float amount, float pressureAmount, float x, float y) {
        contact += (amount - contact) * (1.0F - (float) Math.exp(-Math.max(0.0F, dt) * 0.25F));
        pressure = pressureAmount;
        horizontal = x;
        vertical = y;
        age += Math.max(0.0F, dt);
    }

    /**
     * The box in part pixels spans x from -4 to 0 for the right side or 0 to 4 for the left, y
     * from 0 to 5 and z down to -4.6, padded by 0.45. The padding lets points near x = 0 count for
     * both sides.
     */
    static boolean contains(int side, Vector3fc p) {
        float minX = side == 0 ? -4.0F : 0.0F;
        float maxX = side == 0 ? 0.0F : 4.0F;
        return p.x() >= minX - 0.45F && p.x() <= maxX + 0.45F
                && p.y() >= -0.45F && p.y() <= 5.45F && p.z() >= -4.60F && p.z() <= 0.45F;
    }

    /**
     * Dotting n with each column of the upper 3×3 applies the transpose, which turns a world
     * direction into part axes for a rotation-and-scale frame. Dividing by each column length
     * removes that axis's scale, and the final normalize restores unit length.
     */
    static Vector3f localNormal(Matrix4fc f, Vector3fc n, Vector3f out) {
        return out.set(
                (f.m00() * n.x() + f.m01() * n.y() + f.m02() * n.z())
                        / (float) Math.sqrt(f.m00() * f.m00() + f.m01() * f.m01() + f.m02() * f.m02()),
                (f.m10() * n.x() + f.m11() * n.y() + f.m12() * n.z())
                        / (float) Math.sqrt(f.m10() * f.m10() + f.m11() * f.m11() + f.m12() * f.m12()),
                (f.m20() * n.x() + f.m21() * n.y() + f.m22() * n.z())
                        / (float) Math.sqrt(f.m20() * f.m20() + f.m21() * f.m21() + f.m22() * f.m22())).normalize();
    }

    public void apply(ModelPart right, ModelPart left) {
        apply(right, halves[0]);
        apply(left, halves[1]);
    }

    /**
     * Multiplies scale and adds rotation on top of the pose already set, so calling it twice in
     * one frame doubles the effect.
     */
    private static void apply(ModelPart part, SoftContactPhysics motion) {
        part.xScale *= motion.scaleX();
        part.yScale *= motion.scaleY();
        part.zScale *= motion.scaleZ();
        part.xRot += (float) Math.toRadians(motion.pitch());
        part.zRot += (float) Math.toRadians(motion.roll());
    }

    /**
     * Returns base untouched when contact or strength is zero. Otherwise the expression and acting
     * targets are blended by w.
     */
    public FacialPose face(FacialPose base, float strength, int seed) {
        float w = contact * Math.max(0.0F, Math.min(1.0F, strength));
        if (w <= 0.0F) {
            return base;
        }
        // The seed shifts the blink cycle by up to 60 units, so different seeds blink at different
        // times.
        double randomized = age + Math.floorMod(seed, 61);
        // Blinks happen during the first 4.5 units of each 83-unit cycle; at 2.25 into the cycle,
        // sin² gives 1, fully closed.
        float blink = pulse(randomized % 83.0, 4.5);
        FacialActing currentActing = base.acting();
        FacialActing acting = new FacialActing(horizontal * 0.12F, 0.07F + vertical * 0.05F, 0.35F,
                blink, blink, 0.0F, 0.0F, 0.0F, 0.12F, 0.0F, 0.0F);
        FacialPose target = base.expression(0.20F + 0.09F * pressure, 0.09F - 0.04F * pressure, 0.12F + 0.09F * pressure)
                .acting(currentActing.blend(acting, w));
        // Smile, brow and squint are lerped from base by w. The acting was already blended by w
        // inside target, so it is taken as-is.
        return base.expression(base.smile() + (target.smile() - base.smile()) * w,
                base.brow() + (target.brow() - base.brow()) * w,
                base.squint() + (target.squint() - base.squint()) * w)
                .acting(target.acting());
    }

    public void head(ModelPart head, float strength, int seed) {
        if (head == null || contact <= 0.0F) {
            return;
        }
        double phase = Math.floorMod(seed, 97) * 0.11;
        // The π/180 factor converts the degree offsets below to radians. Each axis sways on its
        // own sine period, with a phase taken from the seed.
        float w = contact * Math.max(0.0F, Math.min(1.0F, strength)) * (float) Math.PI / 180.0F;
        head.yRot += (horizontal * 3.0F + 4.0F * (float) Math.sin(age / 47.0 + phase)) * w;
        head.xRot += (1.5F + vertical * 2.0F + pressure * 1.5F
                + 1.8F * (float) Math.sin(age / 61.0 + phase)) * w;
        head.zRot += 2.5F * (float) Math.sin(age / 73.0 + phase + 0.7) * w;
    }

    /**
     * sin² rises from 0 to 1 and back over [0, duration) and is zero afterwards.
     */
    private static float pulse(double t, double duration) {
        return t >= duration ? 0.0F : (float) Math.pow(Math.sin(Math.PI * t / duration), 2.0);
    }
}
