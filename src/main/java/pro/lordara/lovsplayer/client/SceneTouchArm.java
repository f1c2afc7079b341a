/*
 * Poses one arm's upper-arm and forearm bones so the palm reaches a world point, then checks the
 * limb against a SceneTouchSurface. A call to begin must come first: it reads the pose, builds the
 * shoulder frame in arm-local pixel units, and fills the result map that every later call edits
 * and returns. solve, fit and followPointer search for a clear target pose. inertial, smooth,
 * blend and release then move from the caller's previous bones toward that pose. Every path ends
 * in sample, which refreshes the elbow, palm and rotation state that clear, clearance and skinGap
 * read.
 */
package pro.lordara.lovsplayer.client;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import pro.lordara.lovsplayer.adornments.AdornmentReach;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;

/** Solves one authored shoulder-elbow-palm chain toward a world-space target. */
public final class SceneTouchArm {
    /**
     * Mirror sign for the arm: -1 for the left arm and 1 for the right. It flips the Y and Z Euler
     * angles and the local X axis.
     */
    private final int side;
    private final String armKey;
    private final String foreKey;
    /**
     * With no argument the instance drives the right arm.
     */
    public SceneTouchArm() { this(false); }

    public SceneTouchArm(boolean left) {
        side = left ? -1 : 1;
        armKey = left ? "left_arm" : "right_arm";
        foreKey = left ? "left_forearm" : "right_forearm";
    }

    private static final BoneTransform ZERO = new BoneTransform();
    private static final float RAD = 0.017453292f;
    /**
     * Equals 0.9375 × 0.0625, the two uniform scales applied when shoulderFrame is built, so it
     * turns local pixel distances into world distances.
     */
    private static final float PIXEL = 0.05859375f;
    /**
     * Maps shoulder-local pixel coordinates to world space. It is rebuilt on each begin, and
     * inverse always holds its inverse.
     */
    public final Matrix4f shoulderFrame = new Matrix4f();
    public final Vector3f shoulder = new Vector3f();
    public final Vector3f elbow = new Vector3f();
    public final Vector3f palm = new Vector3f();
    private final Matrix4f inverse = new Matrix4f();
    private final Quaternionf authored = new Quaternionf();
    private final Quaternionf rotation = new Quaternionf();
    private final Quaternionf lower = new Quaternionf();
    private final Quaternionf difference = new Quaternionf();
    private final Quaternionf interpolationStart = new Quaternionf();
    private final Quaternionf angularDelta = new Quaternionf();
    private final Quaternionf motionGoal = new Quaternionf();
    private final Quaternionf motionStep = new Quaternionf();
    private final Vector3f angularVelocity = new Vector3f();
    private final Vector3f bendVelocity = new Vector3f();
    private final Vector3f motionError = new Vector3f();
    private final Vector3f acceleration = new Vector3f();
    private final Vector3f bend = new Vector3f();
    private final Vector3f bendGoal = new Vector3f();
    private final Vector3f target = new Vector3f();
    /**
     * Elbow pole direction in shoulder-local space, passed to the reach solver.
     */
    private final Vector3f hint = new Vector3f();
    private final Vector3f angles = new Vector3f();
    private final Vector3f scratch = new Vector3f();
    private final Vector3f edgeStart = new Vector3f();
    private final Vector3f edgeEnd = new Vector3f();
    private final Vector3f pointerStart = new Vector3f();
    private final Vector3f pointerTrial = new Vector3f();
    private final Vector3f naturalPole = new Vector3f();
    private final Quaternionf torso = new Quaternionf();
    private final Quaternionf torsoInverse = new Quaternionf();
    private final Quaternionf swivelRotation = new Quaternionf();
    /**
     * Set by begin when the stroke argument is positive. It turns on the stroke target constraint
     * and the swivel search.
     */
    private boolean stroking;
    private boolean paired;
    private boolean routeLocked;
    private int fitSlide;
    /**
     * Nothing here clears this flag, so once set it lasts for the life of the instance and enables
     * contact sliding and the skin-gap test in fit.
     */
    public void paired() { paired = true; }
    /** Sets the swivel angle and slide index, and whether they stay fixed while fitting. */
    void route(float angle, int slide, boolean locked) {
        swivel = angle;
        fitSlide = slide;
        routeLocked = locked;
    }
    private final Vector3f fitContact = new Vector3f();
    private final Vector3f fitTangent = new Vector3f();
    /**
     * Swivel of the elbow hint about the target axis, in degrees. The search never accepts a value
     * beyond ±45.
     */
    private float swivel;
    /**
     * Swivel offsets tried in order, starting at zero, so the unchanged swivel always gets the
     * first attempt.
     */
    private static final float[] SWIVEL_OFFSETS = {0f, 15f, -15f, 30f, -30f, 45f, -45f, 60f, -60f, 90f, -90f};

    private final AdornmentReach reach = new AdornmentReach();
    /**
     * Full pose copied in begin with only the two arm bones replaced. The same map instance is
     * returned to callers, so they see later edits.
     */
    private final Map<String, BoneTransform> result = new HashMap<>();
    /**
     * Sideways offset of the palm from the forearm axis, in pixels: -0.5 for a slim arm and -1 for
     * a wide one.
     */
    private float center;
    private float width;
    private float length = 1f;
    private float thickness = 1f;
    private BoneTransform body;
    private BoneTransform chest;
    private BoneTransform originalArm;
    private BoneTransform originalFore;

    /** Maps a weight in [0, 1] to a thickness factor between 1 and 0.75. */
    public static float thickness(float weight) {
        // Example: a weight of 0.4 gives 1 − 0.1 = 0.9. Weights outside [0, 1] are clamped first.
        return 1f - 0.25f * Math.max(0f, Math.min(1f, weight));
    }

    public void begin(Map<String, BoneTransform> pose, float x, float y,
                      float z, float yaw, boolean slim) {
        begin(pose, x, y, z, yaw, slim, 0f);
    }

    /**
     * @param stroke positive for a stroking contact; zero or negative for a static contact.
     */
    public void begin(Map<String, BoneTransform> pose, float x, float y,
                      float z, float yaw, boolean slim, float stroke) {
        // Missing bones fall back to a zero transform, so a partial pose never yields null here.
        BoneTransform root = pose.getOrDefault("root", ZERO);
        body = pose.getOrDefault("body", ZERO);
        chest = pose.getOrDefault("chest", ZERO);
        originalArm = pose.getOrDefault(armKey, ZERO);
        originalFore = pose.getOrDefault(foreKey, ZERO);
        float originalWidth = slim ? 3f : 4f;
        length = 1.0f;
        thickness = 1.0f;
        center = 1f - originalWidth * 0.5f;
        width = originalWidth;
        // Goes from the world position and yaw to the body origin, then through the shoulder joint
        // matrix, and scales 1/16 into pixel units. The last scale mirrors X for the left arm so
        // both arms share one local layout.
        shoulderFrame.identity().translate(x, y, z)
                .rotateY((180f - yaw) * RAD)
                .scale(-0.9375f, -0.9375f, 0.9375f).translate(0f, -1.501f, 0f)
                .mul(AvatarKinematics.shoulder(pose, slim, side < 0, new Matrix4f()))
                .scale(0.0625f).scale(side, 1f, 1f);
        inverse.set(shoulderFrame).invert();
        shoulderFrame.transformPosition(shoulder.zero());
        // authored keeps the pose's own upper-arm rotation. solve uses it as the base for its turn
        // limit and its blend.
        upper(originalArm, originalFore, authored);
        authored.transform(hint.set(0f, 1f, 0f));
        stroking = stroke > 0f;
        torso.identity();
        torsoInverse.set(torso).conjugate();
        // Default pole, tilted slightly toward local -X and then normalized.
        torso.transform(naturalPole.set(-0.25f, 1f, 0f).normalize());
        if (stroking) {
            // Stroking starts from the natural pole instead of the authored elbow direction.
            hint.set(naturalPole);
        }
        result.clear();
        result.putAll(pose);
        result.putIfAbsent(armKey, originalArm.copy());
        result.putIfAbsent(foreKey, originalFore.copy());
        // Fills shoulder, elbow, palm, rotation and lower, which the clearance and collision
        // queries read before any solve.
        sample(originalArm, originalFore);
    }

    /**
     * Builds a Z-Y-X rotation from the arm angles in degrees, with Y and Z mirrored by side. The
     * forearm argument is unused.
     */
    private Quaternionf upper(BoneTransform a, BoneTransform f, Quaternionf out) {
        return out.rotationZYX(side * a.rz * RAD, side * a.ry * RAD, a.rx * RAD);
    }

    public void seed(BoneTransform arm, BoneTransform fore) {
        // For a static contact, the pole follows the elbow direction of the given arm. A stroke
        // keeps the pole already set from the natural pole.
        if (!stroking) upper(arm, fore, difference).transform(hint.set(0f, 1f, 0f));
        hold(arm, fore);
    }

    public void pole(Vector3fc worldDirection) {
        // Turns a world direction into a shoulder-local pole. Only the direction matters, because
        // it is normalized afterward.
        inverse.transformDirection(hint.set(worldDirection)).normalize();
    }

    /**
     * Moves the palm toward the goal; if the goal itself is blocked, bisects along the
     * path from the current palm and keeps the farthest clear pose.
     */
    public boolean followPointer(SceneTouchSurface surface, Vector3fc goal, float limit,
                                 BoneTransform previousArm, BoneTransform previousFore) {
        sample(previousArm, previousFore);
        pointerStart.set(palm);
        // The full goal is tried first. Bisection runs only when that goal cannot be reached
        // clear.
        if (solveClear(surface, goal, limit)) return true;
        BoneTransform bestArm = previousArm.copy();
        BoneTransform bestFore = previousFore.copy();
        float lo = 0, hi = 1;
        // Seven halvings of the fraction along the segment from start palm to goal, a resolution
        // of 1/128. lo is the farthest fraction found clear so far.
        for (int i = 0; i < 7; i++) {
            float t = (lo + hi) * 0.5f;
            pointerTrial.set(pointerStart).lerp(goal, t);
            if (solveClear(surface, pointerTrial, limit)) {
                lo = t;
                bestArm = result.get(armKey).copy();
                bestFore = result.get(foreKey).copy();
            } else hi = t;
        }
        // Each trial overwrites result, so the best clear pose, or the previous pose if none was
        // clear, has to be put back explicitly.
        hold(bestArm, bestFore);
        // Returns false when not even a small step toward the goal was clear.
        return lo > 0.001f;
    }

    /**
     * Converts a surface contact point into a palm target offset along the normal by the
     * forearm's clearance, trying several swivels or pole directions until the arm is clear.
     * Restores the previous pose when no attempt succeeds.
     */
    public boolean fit(SceneTouchSurface surface, Vector3fc contact, Vector3fc normal,
                       float limit, Vector3f goal) {
        BoneTransform savedArm = result.get(armKey).copy();
        BoneTransform savedFore = result.get(foreKey).copy();
        Vector3f savedHint = new Vector3f(hint);
        float previousSwivel = swivel;
        // One attempt when the route is locked. While stroking, one attempt per swivel offset.
        // Otherwise the current pole plus seven fixed pole directions.
        for (int attempt = 0; attempt < (routeLocked ? 1
                : stroking ? SWIVEL_OFFSETS.length : 8); attempt++) {
            if (stroking) {
                float candidate = previousSwivel + SWIVEL_OFFSETS[attempt];
                // Example: from a swivel of 20, the offsets 15 and −15 give 35 and 5 and are
                // tried, while 30 gives 50 and is skipped.
                if (Math.abs(candidate) > 45f) continue;
                swivel = candidate;
            } else if (attempt > 0) {
                switch (attempt) {
                    case 1 -> scratch.set(normal);
                    case 2 -> scratch.set(0f, 1f, 0f);
                    case 3 -> scratch.set(1f, 0f, 0f);
                    case 4 -> scratch.set(-1f, 0f, 0f);
                    case 5 -> scratch.set(0f, -1f, 0f);
                    case 6 -> scratch.set(0f, 0f, 1f);
                    default -> scratch.set(0f, 0f, -1f);
                }
                pole(scratch);
            }
            // Projects the shoulder-to-contact vector onto the contact plane, which assumes a unit
            // normal. A zero tangent leaves every slide at the contact point.
            fitTangent.set(contact).sub(shoulder);
            fitTangent.fma(-fitTangent.dot(normal), normal);
            if (fitTangent.lengthSquared() > 1e-8) fitTangent.normalize();
            else fitTangent.zero();
            // A paired arm may slide the contact up to three steps of 0.025 along the tangent,
            // starting from the last accepted slide and wrapping mod 4.
            for (int slide = 0; slide < (paired && !routeLocked ? 4 : 1); slide++) {
                int candidateSlide = paired ? (fitSlide + slide) % 4 : 0;
                fitContact.set(contact).fma(candidateSlide * 0.025f, fitTangent);
                // The palm must sit off the surface by the clearance, which itself depends on the
                // solved pose. Ten half-steps move the distance toward that fixed point.
                float distance = clearance(normal);
                for (int i = 0; i < 10; i++) {
                    goal.set(fitContact).fma(distance, normal);
                    solve(goal, limit, 1f);
                    distance += (clearance(normal) - distance) * 0.5f;
                }
                goal.set(fitContact).fma(distance, normal);
                solve(goal, limit, 1f);
                // Accepts only if the palm really reached the goal, a paired forearm touches the
                // contact point, and the limb is clear.
                if (palm.distance(goal) < 0.025f
                        && (!paired || skinGap(contact) < 0.018f)
                        && clear(surface)) {
                    fitSlide = candidateSlide;
                    return true;
                }
            }
        }
        // On failure, swivel, pole and pose are all returned to their values on entry.
        swivel = previousSwivel;
        hint.set(savedHint);
        hold(savedArm, savedFore);
        return false;
    }

    /** Solves for the goal, trying swivel offsets only while stroking and not locked. */
    private boolean solveClear(SceneTouchSurface surface, Vector3fc goal, float limit) {
        float previous = swivel;
        for (float offset : SWIVEL_OFFSETS) {
            // When locked or not stroking, only offset zero is tried, because the break comes at
            // the first nonzero offset.
            if ((routeLocked || !stroking) && offset != 0f) break;
            float candidate = previous + offset;
            if (Math.abs(candidate) > 45f) continue;
            swivel = candidate;
            solve(goal, limit, 1f);
            if (clear(surface)) return true;
        }
        // On success the winning swivel stays set. Only a failure restores the old value.
        swivel = previous;
        return false;
    }

    public Map<String, BoneTransform> hold(BoneTransform arm, BoneTransform fore) {
        // Copies are stored, so later edits to result never touch the caller's bones.
        result.put(armKey, arm.copy());
        result.put(foreKey, fore.copy());
        sample(arm, fore);
        return result;
    }

    /** The retained final pose, valid after {@link #solve} or {@link #hold}. */
    Map<String, BoneTransform> current() {
        return result;
    }

    /** Clears the angular and bend velocities. */
    void resetMotion() {
        angularVelocity.zero();
        bendVelocity.zero();
    }

    /**
     * Advances the shoulder rotation and elbow bend from the previous pose toward the
     * already-solved pose with damped, bounded velocities.
     */
    Map<String, BoneTransform> inertial(BoneTransform previousArm,
                                        BoneTransform previousFore,
                                        float dt) {
        // Rejects a zero, negative, NaN or infinite dt by holding the previous pose.
        if (!(dt > 0f) || !Float.isFinite(dt)) return hold(previousArm, previousFore);
        BoneTransform a = result.get(armKey);
        BoneTransform f = result.get(foreKey);
        upper(a, f, motionGoal);
        upper(previousArm, previousFore, rotation);
        bend.set(previousFore.rx, previousFore.ry, previousFore.rz).mul(RAD);
        bendGoal.set(f.rx, f.ry, f.rz).mul(RAD);

        // dt is capped at 2 and split into substeps of at most 1/12. Example: dt 0.25 gives 3
        // substeps of about 0.083.
        int steps = Math.max(1, (int) Math.ceil(Math.min(2f, dt) * 12f));
        float h = Math.min(2f, dt) / steps;
        for (int i = 0; i < steps; i++) {
            angularDelta.set(rotation).conjugate();
            motionStep.set(motionGoal).mul(angularDelta).normalize();
            // Flipping to a non-negative w takes the shorter way round.
            if (motionStep.w < 0f) motionStep.mul(-1f);
            motionError.set(motionStep.x, motionStep.y, motionStep.z);
            float sine = motionError.length();
            // Turns the error quaternion into a rotation vector: unit axis times the angle
            // 2·atan2(|v|, w).
            if (sine > 1e-8f) motionError.mul(2f * (float) Math.atan2(sine, motionStep.w) / sine);
            else motionError.zero();
            velocity(angularVelocity, motionError, h);
            float speed = angularVelocity.length();
            if (speed > 1e-8f) {
                motionStep.rotationAxis(speed * h, angularVelocity.x / speed,
                        angularVelocity.y / speed, angularVelocity.z / speed);
                // The shoulder rotates by angular speed times h about the velocity axis, applied
                // on the parent side.
                rotation.premul(motionStep).normalize();
            }
            // The forearm Euler angles use the same spring as a plain vector, so their axes are
            // not coupled.
            velocity(bendVelocity, motionError.set(bendGoal).sub(bend), h);
            bend.fma(h, bendVelocity);
        }

        // Angles are converted back to degrees and re-mirrored by side, as the other pose builders
        // do.
        euler(rotation, angles);
        BoneTransform fore = f.copy();
        fore.rx = bend.x / RAD;
        fore.ry = bend.y / RAD;
        fore.rz = bend.z / RAD;
        BoneTransform arm = a.copy();
        arm.rx = angles.x / RAD;
        arm.ry = side * angles.y / RAD;
        arm.rz = side * angles.z / RAD;
        return hold(arm, fore);
    }

    private void velocity(Vector3f velocity, Vector3fc error, float dt) {
        // Spring-damper with stiffness 0.1225 and damping 0.7. Since 0.7² / 4 = 0.1225, it is
        // critically damped.
        acceleration.set(error).mul(0.1225f).fma(-0.7f, velocity);
        // The threshold is the square of the cap, so lengths are compared without a square root.
        if (acceleration.lengthSquared() > 0.00059705006f) {
            acceleration.normalize(0.02443461f);
        }
        velocity.fma(dt, acceleration);
        // The velocity is capped in the same squared-length form.
        if (velocity.lengthSquared() > 0.010966227f) velocity.normalize(0.10471976f);
    }

    public Map<String, BoneTransform> release(BoneTransform previousArm,
                                              BoneTransform previousFore, float amount) {
        // Moves back toward the pose read by begin. An amount of 0 keeps the previous rotation and
        // 1 gives the authored one.
        upper(previousArm, previousFore, rotation);
        upper(originalArm, originalFore, difference);
        rotation.slerp(difference, amount);
        euler(rotation, angles);
        BoneTransform fore = BoneTransform.lerp(previousFore, originalFore, amount);
        BoneTransform arm = originalArm.copy();
        arm.rx = angles.x / RAD;
        arm.ry = side * angles.y / RAD;
        arm.rz = side * angles.z / RAD;
        return hold(arm, fore);
    }

    /**
     * Blends toward the already-solved pose by an exponential factor, capped so that
     * the turn per step stays bounded relative to the remaining angle.
     */
    public Map<String, BoneTransform> smooth(BoneTransform previousArm,
                                             BoneTransform previousFore, float dt) {
        if (!(dt > 0f)) return hold(previousArm, previousFore);
        float angle = turn(previousArm, previousFore);
        // Takes the smaller of 1−e^(−0.65·dt) and a rate cap of about 10 degrees per unit of dt.
        // Example: dt 0.05 with 90 degrees left gives min(0.032, 0.0056).
        float alpha = Math.min(-(float) Math.expm1(-dt * 0.65),
                10f * dt / Math.max(1e-5f, angle));
        return blend(previousArm, previousFore, alpha);
    }

    /** Largest angle in degrees between the previous pose and the solved pose. */
    public float turn(BoneTransform previousArm, BoneTransform previousFore) {
        BoneTransform a = result.get(armKey), f = result.get(foreKey);
        upper(previousArm, previousFore, interpolationStart);
        upper(a, f, difference);
        // Relative rotation from the previous to the solved upper arm. Using |w| keeps the angle
        // at or below 180 degrees.
        angularDelta.set(interpolationStart).conjugate().mul(difference).normalize();
        float sine = (float) Math.sqrt(angularDelta.x * angularDelta.x
                + angularDelta.y * angularDelta.y + angularDelta.z * angularDelta.z);
        float upperTurn = 2f * (float) Math.atan2(sine, Math.abs(angularDelta.w)) / RAD;
        return Math.max(upperTurn, Math.max(Math.abs(f.rx - previousFore.rx),
                Math.max(Math.abs(f.ry - previousFore.ry), Math.abs(f.rz - previousFore.rz))));
    }

    public Map<String, BoneTransform> blend(BoneTransform previousArm,
                                            BoneTransform previousFore, float amount) {
        // An amount of zero, negative or NaN holds the previous pose, and amounts above 1 are
        // clamped.
        if (!(amount > 0f)) return hold(previousArm, previousFore);
        amount = Math.min(1f, amount);
        BoneTransform a = result.get(armKey), f = result.get(foreKey);
        upper(previousArm, previousFore, interpolationStart);
        upper(a, f, difference);
        rotation.set(interpolationStart).slerp(difference, amount);
        euler(rotation, angles);
        BoneTransform fore = BoneTransform.lerp(previousFore, f, amount);
        BoneTransform arm = a.copy();
        arm.rx = angles.x / RAD;
        arm.ry = side * angles.y / RAD;
        arm.rz = side * angles.z / RAD;
        return hold(arm, fore);
    }

    public float skinGap(Vector3fc point) {
        // Moves the point into forearm space by undoing, in order, the shoulder frame, the upper
        // rotation and the elbow offset. It relies on rotation and lower from the last sample.
        inverse.transformPosition(scratch.set(point));
        rotation.transformInverse(scratch);
        scratch.y -= 4f * length;
        lower.transformInverse(scratch);
        // Distance outside a box around the far forearm, 3.5 to 6.25 lengths from the elbow, with
        // widths padded by thickness. Inside the box the result is 0.
        float x = Math.max(0f, Math.abs(scratch.x - center) - (width * 0.5f + 0.25f * thickness));
        float y = Math.max(0f, Math.max(3.5f * length - scratch.y, scratch.y - 6.25f * length));
        float z = Math.max(0f, Math.abs(scratch.z) - 2.25f * thickness);
        return (float) Math.sqrt(x * x + y * y + z * z) * PIXEL;
    }

    /** Remaining distance to a surface, from the palm plane offset and the forearm skin gap. */
    public float contactGap(Vector3fc point, Vector3fc normal) {
        // Signed height of the palm above the contact plane, minus the clearance the pose needs.
        float plane = (palm.x - point.x()) * normal.x()
                + (palm.y - point.y()) * normal.y()
                + (palm.z - point.z()) * normal.z()
                - clearance(normal) + 0.001f;
        // A gap under 0.025 for the forearm skin counts as touching, and the result is never
        // negative.
        return Math.max(0f, Math.max(plane, skinGap(point) - 0.025f));
    }

    public Map<String, BoneTransform> solve(Vector3fc worldTarget, float limit, float blend) {
        inverse.transformPosition(target.set(worldTarget));
        if (stroking) constrainStrokeTarget();
        // The upper segment is 4 lengths and the lower 6, with the palm offset sideways by center.
        reach.solve(target, hint, 4f * length, 6f * length, center);
        rotation.set(reach.upper);
        // Angle between the solved and authored upper rotations. Past the limit, the slerp
        // fraction limit/turn caps the turn. Example: limit 30 with a 60-degree turn blends
        // halfway.
        float turn = 2f * (float) Math.acos(Math.min(1f, Math.abs(rotation.dot(authored))));
        if (turn > limit * RAD) rotation.set(authored).slerp(reach.upper, limit * RAD / turn);
        euler(rotation, angles);
        // Copies of the authored bones keep every field that the angle writes below do not set.
        BoneTransform arm = originalArm.copy(), fore = originalFore.copy();
        arm.rx = angles.x / RAD; arm.ry = side * angles.y / RAD; arm.rz = side * angles.z / RAD;
        // The elbow bend stays within the limit of the authored bend and above -155 degrees.
        fore.rx = Math.max(-155f, Math.max(originalFore.rx - limit,
                Math.min(originalFore.rx + limit, reach.bend / RAD)));
        fore.rz = 0f;
        fore.ry = 0f;
        (side == 1 ? NpcBone.RIGHT_ARM : NpcBone.LEFT_ARM).clamp(arm);
        (side == 1 ? NpcBone.RIGHT_FOREARM : NpcBone.LEFT_FOREARM).clamp(fore);
        // The clamped pose is blended from the authored pose by blend, so 1 gives the solved pose
        // and 0 the authored one.
        upper(arm, fore, difference);
        rotation.set(authored).slerp(difference, blend);
        euler(rotation, angles);
        fore = BoneTransform.lerp(originalFore, fore, blend);
        arm.rx = angles.x / RAD; arm.ry = side * angles.y / RAD; arm.rz = side * angles.z / RAD;
        result.put(armKey, arm);
        result.put(foreKey, fore);
        sample(arm, fore);
        return result;
    }

    /**
     * Keeps a stroke target in front of the torso and within the distances the arm
     * can reach, then rotates the natural pole by the current swivel.
     */
    private void constrainStrokeTarget() {
        // The target is handled in the torso frame and turned back at the end.
        torsoInverse.transform(target);
        float requested = target.length();
        // A zero or non-finite target becomes a unit point straight ahead.
        if (!Float.isFinite(requested) || requested < 1e-5f) {
            target.set(0f, 0f, -1f);
            requested = 1f;
        }
        // Keep the target in front of the torso and not far below the shoulder.
        target.z = Math.min(target.z, -0.15f * requested);
        target.y = Math.max(target.y, -0.35f * requested);
        float first = 4f * length, second = 6f * length;
        // Law of cosines for the shoulder-to-palm distance at a given elbow angle, plus the palm's
        // sideways offset. Example: length 1 and center −1 give near ≈ 4.03 at 140 degrees and far
        // ≈ 9.32 at 45 degrees.
        float near = (float) Math.sqrt(first * first + second * second
                + 2f * first * second * Math.cos((paired ? 150 : 140) * RAD)
                + center * center);
        float far = (float) Math.sqrt(first * first + second * second
                + 2f * first * second * Math.cos(45 * RAD) + center * center);
        // Keeps the adjusted direction but clamps its length, taken before the front and below
        // adjustments, to the reachable band.
        target.normalize().mul(Math.max(near, Math.min(far, requested)));
        torso.transform(target);
        // The elbow hint starts from the natural pole, turned about the target axis by the swivel.
        hint.set(naturalPole);
        if (swivel != 0f) {
            scratch.set(target).normalize();
            swivelRotation.rotationAxis(swivel * RAD, scratch).transform(hint);
        }
    }

    public void sample(BoneTransform arm, BoneTransform fore) {
        // Computes the elbow, 4 lengths along the rotated upper arm, and the palm, 6 lengths along
        // the forearm plus the center offset, then maps both to world space.
        upper(arm, fore, rotation);
        lower.rotationZYX(side * fore.rz * RAD, side * fore.ry * RAD, fore.rx * RAD);
        rotation.transform(elbow.set(0f, 4f * length, 0f));
        shoulderFrame.transformPosition(elbow);
        lower.transform(palm.set(center, 6f * length, 0f)).add(0f, 4f * length, 0f);
        rotation.transform(palm);
        shoulderFrame.transformPosition(palm);
    }

    public float clearance(Vector3fc normal) {
        float min = 0f;
        // Takes the eight corners of the same forearm box that skinGap uses, placed relative to
        // the palm, and finds the one lying deepest against the normal.
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) {
            scratch.set((x == 0 ? -1 : 1) * (width * 0.5f + 0.25f * thickness),
                    (y == 0 ? -2.5f : 0.25f) * length, (z == 0 ? -2.25f : 2.25f) * thickness);
            lower.transform(scratch); rotation.transform(scratch);
            shoulderFrame.transformDirection(scratch);
            min = Math.min(min, scratch.dot(normal));
        }
        // Because min starts at zero, the result is never below 0.001.
        return -min + 0.001f;
    }

    public boolean clear(SceneTouchSurface surface) {
        // Bone centerlines come first with the margins 0.01 and 0.09. The first failing check
        // returns false.
        if (!surface.clear(shoulder, elbow, 0.01f) || !surface.clear(elbow, palm, 0.09f)) return false;
        // Each of the four box corner lines is checked along the upper arm, from −2 to 4 lengths,
        // and along the forearm, from 0 to 6 lengths.
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
            float a = center + (x == 0 ? -1 : 1) * (width * 0.5f + 0.25f * thickness), b = (z == 0 ? -2.25f : 2.25f) * thickness;
            rotation.transform(edgeStart.set(a, -2f * length, b));
            shoulderFrame.transformPosition(edgeStart);
            rotation.transform(edgeEnd.set(a, 4f * length, b));
            shoulderFrame.transformPosition(edgeEnd);
            if (!surface.clear(edgeStart, edgeEnd, 0.01f)) return false;
            lower.transform(edgeStart.set(a, 0f, b)).add(0f, 4f * length, 0f);
            rotation.transform(edgeStart);
            shoulderFrame.transformPosition(edgeStart);
            lower.transform(edgeEnd.set(a, 6f * length, b)).add(0f, 4f * length, 0f);
            rotation.transform(edgeEnd);
            shoulderFrame.transformPosition(edgeEnd);
            if (!surface.clear(edgeStart, edgeEnd, 0.09f)) return false;
        }
        return true;
    }

    public static void euler(Quaternionfc q, Vector3f out) {
        // Recovers the X, Y, Z angles in radians of a rotation built as rotationZYX. A fresh
        // matrix is allocated on every call.
        Matrix3f m = new Matrix3f().set(q);
        // cy is the cosine of the Y angle. Near zero the pose is in gimbal lock, so X is fixed at
        // zero and Z absorbs the rest.
        float cy = (float) Math.hypot(m.m00(), m.m01());
        out.set(cy > 1e-6 ? (float) Math.atan2(m.m12(), m.m22()) : 0f,
                (float) Math.atan2(-m.m02(), cy),
                cy > 1e-6 ? (float) Math.atan2(m.m01(), m.m00()) : (float) Math.atan2(-m.m10(), m.m11()));
    }
}
