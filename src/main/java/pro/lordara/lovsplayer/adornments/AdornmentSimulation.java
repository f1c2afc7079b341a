/*
 * Simulates a chain of rigid links hanging from an anchor on a posed bone. Each frame is split
 * into fixed sub-steps; a sub-step predicts positions from gravity and damping, optionally pulls a
 * held link toward a grip target with FABRIK or relaxes lengths and box contacts for linked rigs,
 * then rebuilds each link in order from the root through constrain, choose and clear. update is
 * the entry point; grip, release, rebase and reset change state between updates. Most math runs in
 * scratch fields shared across methods, so constrain, clear, choose and nextJointClear depend on
 * basis, parent, visualTwist and endpoint having been set by the calling loop first. Results are
 * exposed through points, velocity, rotation, blocked, sleeping and tension.
 */
package pro.lordara.lovsplayer.adornments;

import static pro.lordara.lovsplayer.adornments.AdornmentProject.BONES;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import pro.lordara.lovsplayer.adornments.AdornmentFrame.Box;
import pro.lordara.lovsplayer.adornments.AdornmentProject.Link;
import pro.lordara.lovsplayer.adornments.AdornmentProject.Rig;

/**
 * One instance owns the state of one rig. The scratch fields make it single-threaded, and every
 * call must come from the same thread.
 */
public final class AdornmentSimulation {
    /**
     * Upper bound on a sub-step. update splits the clamped delta into ceil(dt / STEP) equal parts;
     * dt 0.02 gives 3 sub-steps of about 0.00667.
     */
    public static final float STEP = 1.0f / 120.0f;
    /**
     * Multiplied by scale and passed as the inset argument of the first link's AdornmentContact.
     * This happens when the rig uses preciseAnchor and a box lies within that distance of the
     * root.
     */
    public static final float SOCKET_INSET = 0.75f;
    /**
     * Local axis along which every link extends. rotation[i] maps it to the world direction from
     * points[i] to points[i+1]. It is shared and must never be mutated.
     */
    private static final Vector3f DOWN = new Vector3f(0, 1, 0);

    /**
     * points has one entry more than there are links: points[0] is the root, and points[i+1] is
     * the far end of link i.
     */
    public final Rig rig;
    public final Vector3f[] points, velocity;
    public final Quaternionf[] rotation;
    /**
     * Set per link in the rebuild loop when choose finds no clear direction; valid() reads it.
     */
    public final boolean[] blocked;
    /**
     * predicted holds the proposed positions for the current sub-step. old holds the positions at
     * its start, for velocity and swept collision.
     */
    private final Vector3f[] predicted, old;
    /**
     * Rest orientation of each link relative to its parent. It is the identity for linked rigs,
     * which apply link yaw as visualTwist instead.
     */
    private final Quaternionf[] rest;

    /**
     * root and rootRotation are rewritten by every anchor() call. previousRoot is the root at the
     * end of the last update. target is the raw grip point in world space.
     */
    private final Vector3f root = new Vector3f(), previousRoot = new Vector3f(), target = new Vector3f(),
            aim = new Vector3f(), local = new Vector3f(), candidate = new Vector3f(), endpoint = new Vector3f(),
            best = new Vector3f();
    private final Vector3f gripError = new Vector3f();
    private final Vector3f searchDesired = new Vector3f();
    private final Quaternionf parent = new Quaternionf(), basis = new Quaternionf(), turn = new Quaternionf(),
            rootRotation = new Quaternionf();
    private final Matrix4f anchor = new Matrix4f();
    /**
     * Fixed rest orientation of the rig, multiplied into rootRotation last in anchor().
     */
    private final Quaternionf rootRest;
    /**
     * Only supportBone is compared against box.bone. supportLink only has to be non-negative to
     * enable the substitute threshold of 3 in separation and touches.
     */
    public void supportGrip(int b, int l) {
        supportBone = b;
        supportLink = l;
    }

    private final Vector3f gripGoal = new Vector3f(), fabrikDirection = new Vector3f();
    /**
     * Smoothed grip target that chases target at a bounded speed. targetReady false makes the next
     * held sub-step reseed it from the current grip point.
     */
    private final Vector3f filteredTarget = new Vector3f();
    private boolean targetReady;
    private final Vector3f sweepA = new Vector3f(), sweepB = new Vector3f();

    private final Vector3f planeLocal = new Vector3f(), allowedDirection = new Vector3f();
    /**
     * lastFrame is the last input pose that was kept. stepFrame receives poses interpolated
     * between lastFrame and the new input.
     */
    private final AdornmentFrame lastFrame = new AdornmentFrame(), stepFrame = new AdornmentFrame();
    private final Quaternionf previousRotation = new Quaternionf();
    /**
     * sweepEnabled mirrors hasPrevious for the current update and gates the swept box test in
     * clear.
     */
    private boolean initialized, sweepEnabled;
    private float scale = 1;
    /**
     * gripIndex is -1 when nothing is held. jointIndex is the link being rebuilt and is read by
     * limit(). supportBone and supportLink are disabled at -1.
     */
    private int quietSteps, gripIndex = -1, jointIndex, supportBone = -1, supportLink = -1;
    private final boolean linked;
    /**
     * Running sum of link yaw in degrees along the chain. It is applied as an extra rotateY to
     * rotation[i] but never to parent, so children's bases do not inherit it.
     */
    private float visualTwist;
    /**
     * Unit direction from the anchor bone's origin to root. choose uses it as a small scoring bias
     * that favours directions pointing away from the bone.
     */
    private final Vector3f outwardHint = new Vector3f();

    private final Vector3f oldDirection = new Vector3f(),
            pivotVelocity = new Vector3f(), relativeVelocity = new Vector3f();

    private final AdornmentContact contact = new AdornmentContact();
    private final AdornmentContact socketContact = new AdornmentContact(),
            nextContact = new AdornmentContact();
    private final Quaternionf contactRotation = new Quaternionf(), contactTurn = new Quaternionf(),
            nextRotation = new Quaternionf(), contactPhysics = new Quaternionf();
    private final Vector3f contactLocal = new Vector3f(), nextDirection = new Vector3f(),
            contactCorrection = new Vector3f(), tangentA = new Vector3f(), tangentB = new Vector3f();
    /**
     * tension lies in 0..1 and is non-zero only while a grip is held.
     */
    public boolean sleeping;
    public float tension;

    /**
     * For n links, the constructor allocates n+1 point, velocity, old and predicted entries and n
     * rotations. Non-linked rigs take their rest rotations from each link's pitch, yaw and roll in
     * degrees.
     */
    public AdornmentSimulation(Rig rig) {
        this.rig = rig;
        linked = rig.linked();
        rootRest = angles(rig.pitch, rig.yaw, rig.roll);
        int n = rig.links.size();
        points = vecs(n + 1);
        velocity = vecs(n + 1);
        old = vecs(n + 1);
        predicted = vecs(n + 1);
        rotation = new Quaternionf[n];
        rest = new Quaternionf[n];
        blocked = new boolean[n];
        for (int i = 0; i < n; i++) {
            rotation[i] = new Quaternionf();
            Link l = rig.links.get(i);
            rest[i] = linked ? new Quaternionf() : angles(l.pitch, l.yaw, l.roll);
        }
    }

    private static Vector3f[] vecs(int n) {
        var result = new Vector3f[n];
        for (int i = 0; i < n; i++)
            result[i] = new Vector3f();
        return result;
    }

    /**
     * Converts degrees to a quaternion. rotationZYX takes the z, y and x radians in that order, so
     * the arguments are reordered; angles(0, 90, 0) is a 90° turn about Y.
     */
    public static Quaternionf angles(float x, float y, float z) {
        return new Quaternionf().rotationZYX(
                (float) Math.toRadians(z), (float) Math.toRadians(y), (float) Math.toRadians(x));
    }

    /**
     * Leaves points and velocities untouched. The cleared initialized flag makes the next update
     * reseed the whole chain from the anchor.
     */
    public void reset() {
        initialized = false;
        targetReady = false;
        quietSteps = 0;
        sleeping = false;
    }

    /**
     * A bone index out of range or a non-finite world point turns the grip off (-1). Switching to
     * a different bone discards the filtered target so it restarts at the current grip point;
     * re-gripping the same bone only moves target.
     */
    public void grip(int bone, Vector3fc world) {
        int next = bone >= 0 && bone < rotation.length && world.isFinite() ? bone : -1;
        if (next != gripIndex)
            targetReady = false;
        gripIndex = next;
        if (next >= 0)
            target.set(world);
        sleeping = false;
    }

    /**
     * Only when something was held, every velocity is capped at 48 * scale. At scale 1, a speed of
     * 96 is halved to 48, so a dragged chain cannot fling away on release.
     */
    public void release() {
        if (gripIndex >= 0) {
            for (Vector3f v : velocity) {
                float length = v.length();
                if (length > 48f * scale)
                    v.mul(48f * scale / length);
            }
            sleeping = false;
        }
        gripIndex = -1;
        targetReady = false;
        tension = 0;
    }

    /**
     * The grip point sits at fraction gripAt along the link, offset by gripX and gripZ. It is
     * scaled, rotated by the link's rotation (including visualTwist for linked rigs) and added to
     * the link's start point. out is overwritten and returned.
     */
    public Vector3f gripPoint(int bone, Vector3f out) {
        Link l = rig.links.get(bone);
        return rotation[bone].transform(out.set(l.gripX, l.length * l.gripAt, l.gripZ).mul(scale))
                .add(points[bone]);
    }

    /**
     * Shifts every stored world position by one offset. A non-finite offset, or one longer than 64
     * (squared, 4096), resets instead. Velocities are left as they are. old and predicted need no
     * shift because each sub-step rewrites them.
     */
    public void rebase(float dx, float dy, float dz) {
        if (!Float.isFinite(dx) || !Float.isFinite(dy) || !Float.isFinite(dz)
                || dx * dx + dy * dy + dz * dz > 64f * 64f) {
            reset();
            return;
        }
        for (Vector3f p : points)
            p.add(dx, dy, dz);
        previousRoot.add(dx, dy, dz);
        if (targetReady)
            filteredTarget.add(dx, dy, dz);
        if (initialized)
            lastFrame.translate(dx, dy, dz);
    }

    /**
     * Linear search by name; an unknown bone name falls back to index 0.
     */
    private int boneIndex() {
        for (int i = 0; i < BONES.length; i++)
            if (BONES[i].equals(rig.bone))
                return i;
        return 0;
    }

    /**
     * Takes scale from the frame, then root and rootRotation from the rig's bone matrix translated
     * by the rig offset. rootRest is multiplied in last, so the outward hint is measured before
     * it.
     */
    private void anchor(AdornmentFrame frame) {
        scale = frame.scale;
        anchor.set(frame.bones[boneIndex()]).translate(rig.x, rig.y, rig.z);
        anchor.getTranslation(root);
        anchor.getUnnormalizedRotation(rootRotation).normalize();
        // For linked rigs, root is passed to frame.attachment before the outward hint is measured
        // from the bone origin to root.
        if (linked)
            frame.attachment(rig, root);
        if (linked) {
            frame.bones[boneIndex()].getTranslation(outwardHint);
            outwardHint.set(root.x - outwardHint.x, root.y - outwardHint.y, root.z - outwardHint.z);
            if (outwardHint.lengthSquared() > 1e-8f)
                outwardHint.normalize();
        }
        rootRotation.mul(rootRest);
    }

    /**
     * dt is clamped to 0..0.1, and a non-finite dt counts as 0. A zero delta still runs one
     * sub-step with h = 0 when the anchor moved, which repositions links without integrating
     * velocity.
     */
    public void update(AdornmentFrame input, float dt) {
        AdornmentFrame frame = input;
        // Captured before the reseed branch may clear it, so sub-step interpolation only happens
        // when a real previous pose exists.
        boolean hasPrevious = initialized;
        anchor(input);
        // A bad anchor or a non-positive scale abandons this frame and forces a reseed on the next
        // one.
        if (!root.isFinite() || !Float.isFinite(scale) || scale <= 0) {
            reset();
            return;
        }
        // Reseeds when there is no state yet or when the root jumped more than 32 * scale (1024 is
        // 32 squared). At scale 1, a 40-unit jump rebuilds the chain at rest rather than
        // simulating the snap.
        if (!initialized || previousRoot.distanceSquared(root) > 1024f * scale * scale) {
            hasPrevious = false;
            points[0].set(root);
            // Each link hangs from its parent along its rest direction. parent is copied before
            // the twist is added, so twist never compounds into child bases.
            parent.set(rootRotation);
            visualTwist = 0;
            for (int i = 0; i < rotation.length; i++) {
                rotation[i].set(parent).mul(rest[i]);
                rotation[i].transform(DOWN, aim).mul(rig.links.get(i).length * scale);
                points[i + 1].set(points[i]).add(aim);
                velocity[i + 1].zero();
                parent.set(rotation[i]);
                if (linked) {
                    visualTwist += rig.links.get(i).yaw;
                    rotation[i].rotateY((float) Math.toRadians(visualTwist));
                }
            }
            initialized = true;
            previousRoot.set(root);
            sleeping = false;
        }
        sweepEnabled = hasPrevious;
        float clampedDelta = Math.max(0, Math.min(0.10f, Float.isFinite(dt) ? dt : 0));
        int steps = Math.max(1, (int) Math.ceil(clampedDelta / STEP));
        float h = clampedDelta / steps;
        // Motion means the root moved more than 0.001 (squared, 1e-6), its orientation changed
        // (|dot| below 0.999999), or the bone pose differs from lastFrame.
        boolean rootMoved = root.distanceSquared(previousRoot) > 1e-6f
                || Math.abs(rootRotation.dot(previousRotation)) < 0.999999f || !input.samePose(lastFrame);
        if (hasPrevious && clampedDelta == 0 && !rootMoved)
            return;
        // A sleeping, ungripped chain on a still anchor skips all work until something moves it.
        if (sleeping && !rootMoved && gripIndex < 0)
            return;

        for (int step = 0; step < steps; step++) {
            float alpha = (step + 1f) / steps;
            // Both arrays start each sub-step equal to the current points. Later code reads old as
            // the step's start and edits predicted.
            for (int i = 0; i < points.length; i++) {
                old[i].set(points[i]);
                predicted[i].set(points[i]);
            }
            // Sub-steps blend the bone pose from the previous frame toward the supplied one.
            if (hasPrevious && rootMoved && step < steps - 1) {
                stepFrame.interpolate(lastFrame, input, alpha);
                frame = stepFrame;
            } else {
                frame = input;
            }
            // Re-anchoring on each sub-step lets root follow the interpolated pose; the final
            // sub-step uses input exactly.
            anchor(frame);
            points[0].set(root);
            predicted[0].set(root);
            // The root's velocity comes from its displacement over the sub-step, and linked rigs
            // use it as the pivot velocity of link 0.
            if (h > 0)
                velocity[0].set(root).sub(old[0]).div(h);
            else
                velocity[0].zero();

            for (int i = 1; i < points.length; i++) {
                if (h > 0) {
                    // Gravity is 9.8 * 16 * gravity * scale per second along -Y. Damping is
                    // exponential, with linked rigs adding 6 per second. With damping 2 and h =
                    // 1/120, the factor is about 0.9835, or about 0.9355 when linked.
                    velocity[i].y -= 9.80f * 16f * rig.gravity * scale * h;
                    velocity[i].mul((float) Math.exp(-(rig.damping + (linked ? 6 : 0)) * h));
                    predicted[i].fma(h, velocity[i]);
                }
            }
            if (gripIndex >= 0) {
                gripPoint(gripIndex, endpoint);
                gripError.set(target).sub(endpoint);
                // The grip error is divided by the larger of scale and a quarter of rig.length() *
                // scale, then capped at 1. At scale 1 with rig.length() 8, the divisor is 2, so an
                // error of 1 gives tension 0.5.
                tension = Math.min(1f, gripError.length()
                        / Math.max(scale, rig.length() * scale * .25f));
                if (!targetReady) {
                    filteredTarget.set(endpoint);
                    targetReady = true;
                }
                gripError.set(target).sub(filteredTarget);
                float targetDistance = gripError.length();
                // filteredTarget moves toward target by at most 240 * scale * h per sub-step. At
                // scale 1 and h = 1/120 that is 2 units; a closer target is reached exactly.
                if (targetDistance > 0 && h > 0)
                    filteredTarget.fma(
                            Math.min(1f, 15f * 16f * scale * h / targetDistance),
                            gripError);
                // In the link frame, the vector from the grip point to the link's end is (-gripX,
                // length * (1 - gripAt), -gripZ). Adding it, rotated, to filteredTarget gives the
                // end position that puts the grip point on the target.
                Link grippedLink = rig.links.get(gripIndex);
                rotation[gripIndex].transform(gripGoal.set(
                        -grippedLink.gripX, grippedLink.length * (1f - grippedLink.gripAt),
                        -grippedLink.gripZ).mul(scale));
                gripGoal.add(filteredTarget);
                // In the root frame, plane 1 drops x and the other plane modes drop z. This keeps
                // the goal on the rig's allowed plane.
                if (rig.plane != 0) {
                    planeLocal.set(gripGoal).sub(root);
                    rootRotation.transformInverse(planeLocal);
                    if (rig.plane == 1)
                        planeLocal.x = 0;
                    else
                        planeLocal.z = 0;
                    rootRotation.transform(planeLocal, gripGoal).add(root);
                }
                // FABRIK: pull the held link to the goal, then re-attach the chain to the root.
                for (int pass = 0; pass < 6; pass++) {
                    predicted[gripIndex + 1].set(gripGoal);
                    for (int i = gripIndex; i >= 0; i--) {
                        fabrikDirection.set(predicted[i]).sub(predicted[i + 1]);
                        if (fabrikDirection.lengthSquared() < 1e-8f)
                            fabrikDirection.set(0, 1, 0);
                        else
                            fabrikDirection.normalize();
                        predicted[i].set(predicted[i + 1]).fma(
                                rig.links.get(i).length * scale, fabrikDirection);
                    }
                    predicted[0].set(points[0]);
                    for (int i = 0; i <= gripIndex; i++) {
                        fabrikDirection.set(predicted[i + 1]).sub(predicted[i]);
                        if (fabrikDirection.lengthSquared() < 1e-8f)
                            fabrikDirection.set(0, -1, 0);
                        else
                            fabrikDirection.normalize();
                        predicted[i + 1].set(predicted[i]).fma(
                                rig.links.get(i).length * scale, fabrikDirection);
                    }
                }
            } else {
                tension = 0;
                // Only unheld linked rigs without bend limits relax here. Each of 8 passes
                // enforces lengths backward and forward, then pushes links out of boxes.
                if (linked && !rig.limitBends && h > 0)
                    for (int pass = 0; pass < 8; pass++) {
                        for (int i = rotation.length - 1; i >= 0; i--)
                            relaxLength(i);
                        for (int i = 0; i < rotation.length; i++)
                            relaxLength(i);
                        relaxContacts(frame);
                    }
            }

            // Rebuild from the root outward. points[i] is already final for this sub-step when
            // link i is placed, so each link starts where its parent ended.
            parent.set(rootRotation);
            float stepMaxSpeed = 0, stepMaxMotion = 0;
            visualTwist = 0;
            for (int i = 0; i < rotation.length; i++) {
                jointIndex = i;
                Link l = rig.links.get(i);
                basis.set(parent).mul(rest[i]);
                aim.set(predicted[i + 1]).sub(points[i]);
                // A zero-length aim falls back to the rest direction instead of normalizing a zero
                // vector.
                if (aim.lengthSquared() < 1e-10f)
                    basis.transform(DOWN, aim);
                else
                    aim.normalize();
                basis.transform(DOWN, candidate);
                // Blends toward the rest direction with weight min(1, stiffness * h); stiffness 30
                // at h = 1/120 gives 0.25.
                if (!linked || rig.limitBends)
                    aim.lerp(candidate, Math.min(1, l.stiffness * h)).normalize();
                constrain(l, aim, candidate);
                float len = l.length * scale;
                // choose leaves its result in best. points[i+1] is placed along best even when the
                // link is marked blocked.
                blocked[i] = !choose(frame, i, l, len, candidate);
                points[i + 1].set(points[i]).fma(len, best);
                basis.transformInverse(best, local);
                // The shortest rotation from the local axis to best is applied in the basis frame,
                // so the link keeps its parent's twist about the axis.
                turn.rotationTo(DOWN, local);
                rotation[i].set(basis).mul(turn).normalize();
                parent.set(rotation[i]);
                if (linked) {
                    visualTwist += l.yaw;
                    rotation[i].rotateY((float) Math.toRadians(visualTwist));
                }
                if (h > 0) {
                    // The observed speed adds the end's velocity to the speed at which the link's
                    // start moved. It later caps the speed of unheld links.
                    float observedSpeed = velocity[i + 1].length() + old[i].distance(points[i]) / h;
                    if (linked) {
                        // The end's velocity becomes the pivot's velocity plus the relative
                        // velocity with its component along the link removed, keeping the link
                        // inextensible.
                        pivotVelocity.set(velocity[i]);
                        relativeVelocity.set(velocity[i + 1]).sub(pivotVelocity);
                        relativeVelocity.fma(-relativeVelocity.dot(best), best);
                        velocity[i + 1].set(pivotVelocity).add(relativeVelocity);
                        // gripError is reused as scratch for the push from the predicted to the
                        // placed end. A velocity component pointing against that push is removed.
                        gripError.set(points[i + 1]).sub(predicted[i + 1]);
                        float correction = gripError.lengthSquared(),
                                intoContact = velocity[i + 1].dot(gripError);
                        if (correction > 1e-8f && intoContact < 0)
                            velocity[i + 1].fma(-intoContact / correction, gripError);
                    } else {
                        // Non-linked links take their velocity from the actual displacement over
                        // the sub-step.
                        velocity[i + 1].set(points[i + 1]).sub(old[i + 1]).div(h);
                    }
                    if (gripIndex >= 0)
                        velocity[i + 1].mul(0.30f);
                    // The cap is 80 * scale while held. Otherwise it is the smaller of 160 * scale
                    // and the observed speed, so a link never leaves faster than its end and pivot
                    // were moving.
                    float limit = gripIndex >= 0
                            ? 5f * 16f * scale
                            : Math.min(10f * 16f * scale,
                                    observedSpeed);
                    float speed = velocity[i + 1].length();
                    if (speed > limit && speed > 0)
                        velocity[i + 1].mul(limit / speed);
                    if (blocked[i])
                        velocity[i + 1].zero();
                    // Squared peak speed and squared peak displacement per second across links
                    // feed the sleep test below.
                    stepMaxSpeed = Math.max(stepMaxSpeed, velocity[i + 1].lengthSquared());
                    stepMaxMotion = Math.max(stepMaxMotion,
                            points[i + 1].distanceSquared(old[i + 1]) / (h * h));
                }
            }
            // settleSpeed is 0.25 * min(1, gravity), or 0.25 when gravity is not positive. With
            // gravity 0.5, linked rigs sleep below 0.125 * scale per second of motion, and only
            // while no link is blocked. Other rigs need a peak squared speed below 0.02 * scale²,
            // about 0.141 * scale.
            float settleSpeed = 0.25f * Math.min(1, rig.gravity > 0 ? rig.gravity : 1);
            boolean stepAsleep = linked && !rig.limitBends
                    ? stepMaxMotion < settleSpeed * settleSpeed * scale * scale && valid()
                    : stepMaxSpeed < 0.020f * scale * scale;
            if (!rootMoved && gripIndex < 0 && stepAsleep)
                quietSteps++;
            else
                quietSteps = 0;
        }
        // quietSteps carries across updates, so sleep needs 121 consecutive quiet sub-steps.
        // Because h never exceeds STEP, that is at most about one second of simulated time.
        sleeping = quietSteps > 120;

        if (sleeping)
            for (Vector3f v : velocity)
                v.zero();
        previousRoot.set(root);
        previousRotation.set(rootRotation);
        // lastFrame only advances when the pose changed, so interpolation always starts from the
        // last pose actually used.
        if (rootMoved || !hasPrevious)
            lastFrame.set(input);
    }

    /**
     * Returns degrees. For linked rigs, link 0 gets 170 and later links get flex (with limitBends)
     * or 90. It depends on jointIndex having been set by the rebuild loop.
     */
    private float limit(Link l) {
        if (linked)
            return jointIndex == 0 ? 170 : (rig.limitBends ? rig.flex : 90);
        return l.limit;
    }

    /**
     * Moves both ends along the link by half the length error; a link of 1.2 with rest length 1
     * pulls each end 0.1 inward. Near-coincident points are skipped to avoid dividing by zero.
     */
    private void relaxLength(int i) {
        fabrikDirection.set(predicted[i + 1]).sub(predicted[i]);
        float length = fabrikDirection.length();
        if (length < 1e-7f)
            return;
        // The first link is pinned at the root, so its end takes the whole correction.
        fabrikDirection.mul(
                ((length - rig.links.get(i).length * scale) / length) * (i == 0 ? 1 : .5f));
        if (i > 0)
            predicted[i].add(fabrikDirection);
        predicted[i + 1].sub(fabrikDirection);
    }

    /**
     * Rebuilds each link's orientation from predicted with the same twist rule as the rebuild
     * loop, then tests the resulting contact shape against every box. When separation reports a
     * push, velocity into it is removed and the link is shifted. Link 0 moves only its end, by
     * twice the push, because its start is pinned at the root.
     */
    private void relaxContacts(AdornmentFrame frame) {
        parent.set(rootRotation);
        float twist = 0;
        for (int i = 0; i < rotation.length; i++) {
            Link l = rig.links.get(i);
            float len = l.length * scale;
            aim.set(predicted[i + 1]).sub(predicted[i]);
            if (aim.lengthSquared() < 1e-10f)
                continue;
            aim.normalize();
            parent.transformInverse(aim, local);
            turn.rotationTo(DOWN, local);
            parent.mul(turn).normalize();
            twist += l.yaw;
            contactRotation.set(parent).rotateY((float) Math.toRadians(twist));
            for (int b = 0; b < frame.count; b++) {
                Box box = frame.boxes[b];
                // The socket inset applies only to the first link of a preciseAnchor rig, and only
                // for boxes within that inset of the root.
                float inset = i == 0 && rig.preciseAnchor
                        && box.intersects(root, root, SOCKET_INSET * scale)
                                ? SOCKET_INSET * scale : 0;
                contact.set(predicted[i], contactRotation, l.width * scale, len,
                        l.depth * scale, inset);
                if (!contact.separation(box, supportBone >= 0 && supportLink >= 0
                        && box.bone == supportBone ? 3f : box.hi.y, contactCorrection))
                    continue;
                // The push is flattened into the rig's plane so contacts cannot move a planar
                // chain off its plane.
                if (rig.plane != 0) {
                    rootRotation.transformInverse(contactCorrection);
                    if (rig.plane == 1)
                        contactCorrection.x = 0;
                    else
                        contactCorrection.z = 0;
                    rootRotation.transform(contactCorrection);
                }
                if (i > 0)
                    stopIntoContact(velocity[i]);
                stopIntoContact(velocity[i + 1]);
                if (i > 0) {
                    predicted[i].add(contactCorrection);
                    predicted[i + 1].add(contactCorrection);
                } else {
                    predicted[i + 1].fma(2f, contactCorrection);
                }
            }
        }
    }

    /**
     * Removes the part of speed along the correction only when it points against it. With
     * correction (0,1,0) and speed (2,-3,0), the result is (2,0,0).
     */
    private void stopIntoContact(Vector3f speed) {
        float correction = contactCorrection.lengthSquared(),
                intoContact = speed.dot(contactCorrection);
        if (correction > 1e-14f && intoContact < 0)
            speed.fma(-intoContact / correction, contactCorrection);
    }

    /**
     * Linked rigs always use the cone joint (type 1).
     */
    private int joint(Link l) {
        return linked ? 1 : l.joint;
    }

    /**
     * Transforms the direction into the basis frame and clamps it. Type 0 locks it to the rest
     * axis. Types 2 and 3 clamp the angle from +Y in the YZ or XY plane to ±max. Any other type
     * clamps it into a cone of half-angle max while keeping its azimuth. out may alias world
     * because local is computed first.
     */
    private void constrain(Link l, Vector3fc world, Vector3f out) {
        basis.transformInverse(world, local);
        float max = (float) Math.toRadians(limit(l));
        int jointType = joint(l);
        if (jointType == 0) {
            local.set(DOWN);
        } else if (jointType == 2) {
            float angle = clamp((float) Math.atan2(local.z, local.y), -max, max);
            local.set(0, (float) Math.cos(angle), (float) Math.sin(angle));
        } else if (jointType == 3) {
            float angle = clamp((float) Math.atan2(local.x, local.y), -max, max);
            local.set((float) Math.sin(angle), (float) Math.cos(angle), 0);
        } else {
            float y = clamp(local.y, -1, 1);
            float deviation = (float) Math.acos(y);
            // When the direction has no sideways component, it is tipped toward +X. For a 90°
            // cone, local (0,-1,0) becomes (1,0,0).
            if (deviation > max) {
                float horizontal = (float) Math.hypot(local.x, local.z);
                if (horizontal < 1e-6f)
                    local.set((float) Math.sin(max), (float) Math.cos(max), 0);
                else
                    local.set(local.x / horizontal * (float) Math.sin(max),
                            (float) Math.cos(max), local.z / horizontal * (float) Math.sin(max));
            }
        }
        basis.transform(local, out).normalize();
    }

    /**
     * Writes endpoint, which nextJointClear reads. Linked rigs test an oriented contact shape,
     * twisted by visualTwist + yaw, against each box and then require the next link to have some
     * free pose. Other rigs test a segment of the given radius, a swept version of it, and
     * distance to earlier links.
     */
    private boolean clear(AdornmentFrame frame, int i, float length, Vector3fc direction,
            float radius) {
        endpoint.set(points[i]).fma(length, direction);
        if (linked) {
            Link l = rig.links.get(i);
            basis.transformInverse(direction, contactLocal);
            contactTurn.rotationTo(DOWN, contactLocal);
            contactPhysics.set(basis).mul(contactTurn).normalize();
            contactRotation.set(contactPhysics).rotateY((float) Math.toRadians(visualTwist + l.yaw));
            contact.set(points[i], contactRotation, l.width * scale, length, l.depth * scale, 0);
            if (i == 0 && rig.preciseAnchor)
                socketContact.set(points[i], contactRotation, l.width * scale, length,
                        l.depth * scale, SOCKET_INSET * scale);
            for (int b = 0; b < frame.count; b++)
                if (touches(i == 0 && rig.preciseAnchor
                        && frame.boxes[b].intersects(points[0], points[0], SOCKET_INSET * scale)
                                ? socketContact : contact, frame.boxes[b], i))
                    return false;
            return nextJointClear(frame, i);
        }
        for (int b = 0; b < frame.count; b++) {
            var box = frame.boxes[b];
            if (box.intersects(points[i], endpoint, radius))
                return false;
            // Sample the motion since the last step so fast links cannot tunnel through boxes.
            if (!linked && sweepEnabled) {
                // The sweep is the larger displacement of either end since the sub-step began.
                // Sampling runs only when it is 0.001 or more and the old pose was clear of the
                // box.
                float sweep = Math.max(old[i].distance(points[i]), old[i + 1].distance(endpoint));
                if (!(sweep < 1e-3f) && !box.intersects(old[i], old[i + 1], radius)) {
                    // Sample spacing is max(0.04, radius / 2), with 1 to 32 samples. A sweep of 1
                    // at radius 0.1 gives 20 samples with a slack of 0.025, taken at slice
                    // midpoints.
                    int samples = Math.min(32, Math.max(1, (int) Math.ceil(sweep / Math.max(0.04f, radius * 0.50f))));
                    float slack = sweep / (2 * samples);
                    // If the old pose is already within the slack-inflated radius, this box's
                    // sweep is skipped rather than blocking every move.
                    if (box.intersects(old[i], old[i + 1], radius + slack))
                        continue;
                    for (int slice = 0; slice < samples; slice++) {
                        float part = (slice + 0.5f) / samples;
                        sweepA.set(old[i]).lerp(points[i], part);
                        sweepB.set(old[i + 1]).lerp(endpoint, part);
                        if (box.intersects(sweepA, sweepB, radius + slack))
                            return false;
                    }
                }
            }
        }
        if (linked)
            return true;
        // Checks only links 0 to i-3, skipping the two links just before this one, which always
        // sit close.
        for (int other = 0; other < i - 2; other++) {
            float required = radius + rig.links.get(other).radius() * scale;
            if (segmentDistanceSquared(points[i], endpoint, points[other], points[other + 1]) < required * required)
                return false;
        }
        return true;
    }

    /**
     * The threshold is 3 for boxes on the support bone and box.hi.y otherwise, matching
     * relaxContacts.
     */
    private boolean touches(AdornmentContact section, Box box, int link) {
        return section.intersects(box, supportBone >= 0 && supportLink >= 0
                && box.bone == supportBone ? 3f : box.hi.y);
    }

    /**
     * Reports whether link i+1 could take any box-free orientation from endpoint, using
     * contactPhysics as set by clear. The last link always passes.
     */
    private boolean nextJointClear(AdornmentFrame frame, int i) {
        if (i + 1 >= rig.links.size())
            return true;
        Link nextLink = rig.links.get(i + 1);
        float yaw = (float) Math.toRadians(visualTwist + rig.links.get(i).yaw + nextLink.yaw);
        float planarAngle = 0;
        if (rig.plane != 0) {
            contactPhysics.transform(DOWN, nextDirection);
            rootRotation.transformInverse(nextDirection);
            planarAngle = (float) Math.atan2(rig.plane == 1 ? nextDirection.z : nextDirection.x,
                    nextDirection.y);
        }
        // In plane mode, the 361 samples alternate around the current direction in 1° steps: 0,
        // +1, -1, +2 and so on out to ±180. Otherwise, sample 0 continues straight, and samples 1
        // to 48 form six rings of 8 azimuths tilted by half of flex, flex, 42.5, 85, 127.5 and 170
        // degrees; flex is 35 when limitBends is off.
        for (int sample = 0; sample < (rig.plane == 0 ? 49 : 361); sample++) {
            if (rig.plane != 0) {
                float theta = planarAngle + (float) Math.toRadians(
                        ((sample + 1) / 2) * (sample % 2 == 1 ? 1 : -1));
                nextDirection.set(rig.plane == 2 ? (float) Math.sin(theta) : 0,
                        (float) Math.cos(theta),
                        rig.plane == 1 ? (float) Math.sin(theta) : 0);
                rootRotation.transform(nextDirection);
                contactPhysics.transformInverse(nextDirection);
                contactTurn.rotationTo(DOWN, nextDirection);
                nextRotation.set(contactPhysics).mul(contactTurn).normalize();
            } else {
                nextRotation.set(contactPhysics);
                if (sample > 0) {
                    float around = ((sample - 1) % 8) * (float) Math.PI / 4f;
                    float flexLimit = rig.limitBends ? rig.flex : 35;
                    float angle = (float) Math.toRadians(
                            sample <= 8 ? flexLimit * .5 : sample <= 16 ? flexLimit
                                    : sample <= 24 ? 42.5
                                            : sample <= 32 ? 85 : sample <= 40 ? 127.5 : 170);
                    nextRotation.rotateAxis(angle,
                            (float) Math.cos(around), 0, (float) Math.sin(around));
                }
            }
            nextRotation.rotateY(yaw);
            nextContact.set(endpoint, nextRotation, nextLink.width * scale,
                    nextLink.length * scale, nextLink.depth * scale, 0);
            boolean success = true;
            for (int b = 0; b < frame.count; b++)
                if (touches(nextContact, frame.boxes[b], i + 1)) {
                    success = false;
                    break;
                }
            if (success)
                return true;
        }
        return false;
    }

    /**
     * Tries the desired direction first, then searches for the clear direction scoring highest by
     * dot with desired, then bisects back toward desired. Returns false when no clear direction is
     * found or the joint is type 0.
     */
    private boolean choose(AdornmentFrame f, int i, Link l, float len, Vector3fc desiredInput) {
        Vector3fc desired = searchDesired.set(desiredInput);
        projectPlane(searchDesired);
        best.set(desired);
        float radius = l.radius() * scale;
        if (allowed(l, best) && clear(f, i, len, best, radius))
            return true;
        if (joint(l) == 0)
            return false;
        float score = -Float.MAX_VALUE;
        // The cone radius for the first pass is 35° for later links of an unlimited linked rig,
        // and the link's own limit otherwise.
        float realLimit = (float) Math.toRadians(linked && !rig.limitBends && i > 0 ? 35 : limit(l));
        float theta = realLimit;
        boolean found = false, adjacent = false;
        oldDirection.set(old[i + 1]).sub(old[i]);
        if (oldDirection.lengthSquared() > 1e-8f)
            oldDirection.normalize();
        // For linked rigs, the previous direction is tried first. adjacent is set when it lies
        // outside realLimit, so bisection does not clamp it back into the cone.
        if (linked && oldDirection.lengthSquared() > 1e-8f) {
            candidate.set(oldDirection);
            projectPlane(candidate);
            if (clear(f, i, len, candidate, radius)) {
                score = candidate.dot(desired) + 0.004f * candidate.dot(outwardHint)
                        + 0.02f * candidate.dot(oldDirection);
                found = true;
                best.set(candidate);
                basis.transformInverse(candidate, local);
                adjacent = local.y < (float) Math.cos(realLimit) - 1e-6f;
            }
        }
        // Search widening rings around the previous direction for a nearby free pose.
        if (linked && score == -Float.MAX_VALUE && oldDirection.lengthSquared() > 1e-8f) {
            // The tangent basis is built from a helper axis chosen away from the previous
            // direction. Rings at 0.25, 0.5, 1, 2, 4 and 8 degrees, with 16 samples each, stop at
            // the first ring that finds a clear direction.
            tangentA.set(Math.abs(oldDirection.y) < .9f ? 0 : 1,
                    Math.abs(oldDirection.y) < .9f ? 1 : 0, 0)
                    .cross(oldDirection).normalize();
            oldDirection.cross(tangentA, tangentB).normalize();
            for (int ring = 0; ring < 6 && score == -Float.MAX_VALUE; ring++) {
                float angle = (float) Math.toRadians(0.25f * (1 << ring));
                float side = (float) Math.sin(angle), forward = (float) Math.cos(angle);
                for (int sample = 0; sample < 16; sample++) {
                    float around = sample * (float) Math.PI / 8f;
                    candidate.set(oldDirection).mul(forward)
                            .fma(side * (float) Math.cos(around), tangentA)
                            .fma(side * (float) Math.sin(around), tangentB);
                    projectPlane(candidate);
                    float candidateScore = candidate.dot(desired)
                            + 0.004f * candidate.dot(outwardHint)
                            + 0.02f * candidate.dot(oldDirection);
                    if (candidateScore > score && clear(f, i, len, candidate, radius)) {
                        score = candidateScore;
                        found = true;
                        adjacent = true;
                        best.set(candidate);
                    }
                }
            }
        }
        // A clear linked direction within about 18° of desired (dot above 0.95) skips the broad
        // search.
        boolean localContact = linked && found && best.dot(desired) > .95f;
        // Plane rigs scan 73 or 361 directions around the full circle in the root frame. Linked
        // cones use 4 rings of 16 (170 rings for the precise-anchor root link). Unlinked cones use
        // 10 rings of 32, and hinges sweep 81 angles from -theta to theta.
        int rings = rig.plane != 0 ? 0
                : linked ? (rig.preciseAnchor && i == 0 ? 170 : 4)
                        : l.joint == 1 ? 10 : 1;
        int counts = rig.plane != 0 ? (linked && !rig.preciseAnchor ? 73 : 361)
                : linked ? 16 : l.joint == 1 ? 32 : 81;
        for (int pass = 0; pass < (localContact ? 0 : linked ? 2 : 1); pass++) {
            // The second pass runs only for linked rigs that still have nothing, widening the cone
            // to 170°.
            if (pass > 0) {
                if (found)
                    break;
                theta = (float) Math.toRadians(170);
                adjacent = true;
            }
            for (int ring = 0; ring <= rings; ring++)
                for (int spoke = 0; spoke < counts; spoke++) {
                    if (rig.plane != 0) {
                        float angle = (float) (spoke * Math.PI * 2 / counts);
                        local.set(rig.plane == 2 ? (float) Math.sin(angle) : 0, (float) Math.cos(angle),
                                rig.plane == 1 ? (float) Math.sin(angle) : 0);
                        rootRotation.transform(local, candidate);
                    } else if (joint(l) == 1) {
                        float cone = theta * ring / rings;
                        float around = (float) (spoke * Math.PI * 2 / counts);
                        local.set((float) (Math.sin(cone) * Math.cos(around)),
                                (float) Math.cos(cone),
                                (float) (Math.sin(cone) * Math.sin(around)));
                    } else {
                        float edge = -theta + 2 * theta * spoke / (counts - 1);
                        local.set(l.joint == 3 ? (float) Math.sin(edge) : 0, (float) Math.cos(edge),
                                l.joint == 2 ? (float) Math.sin(edge) : 0);
                    }
                    if (rig.plane == 0)
                        basis.transform(local, candidate);
                    float candidateScore = candidate.dot(desired);
                    if (linked)
                        candidateScore += 0.004f * candidate.dot(outwardHint)
                                + 0.02f * candidate.dot(oldDirection);
                    if (candidateScore > score && allowed(l, candidate)
                            && clear(f, i, len, candidate, radius)) {
                        score = candidateScore;
                        found = true;
                        best.set(candidate);
                    }
                }
        }
        if (!found)
            return false;
        // Bisect between the free direction and the desired one to get as close as possible.
        float low = 0, high = 1;
        aim.set(best);
        // Each halving keeps the mix only if it is still allowed and clear. Seven or ten halvings
        // leave best within 1/128 or 1/1024 of the closest clear blend.
        for (int refine = 0; refine < (linked ? 7 : 10); refine++) {
            float mix = (low + high) * .5f;
            candidate.set(aim).lerp(desired, mix).normalize();
            if (!adjacent)
                constrain(l, candidate, candidate);
            projectPlane(candidate);
            if (allowed(l, candidate) && clear(f, i, len, candidate, radius)) {
                low = mix;
                best.set(candidate);
            } else {
                high = mix;
            }
        }
        return true;
    }

    /**
     * Drops the out-of-plane axis in the root frame and renormalizes. If nothing is left, the
     * root's local +Y axis is used; under plane 1, local (1,0,0) collapses to it.
     */
    private void projectPlane(Vector3f direction) {
        if (rig.plane == 0)
            return;
        rootRotation.transformInverse(direction, planeLocal);
        if (rig.plane == 1)
            planeLocal.x = 0;
        else
            planeLocal.z = 0;
        if (planeLocal.lengthSquared() < 1e-10f)
            planeLocal.set(DOWN);
        else
            planeLocal.normalize();
        rootRotation.transform(planeLocal, direction);
    }

    /**
     * Only unlinked planar rigs are checked. A direction passes when constrain changes it by less
     * than about 0.08° (dot above 0.999999). It uses the current basis.
     */
    private boolean allowed(Link l, Vector3fc worldDirection) {
        if (rig.plane == 0 || linked)
            return true;
        constrain(l, worldDirection, allowedDirection);
        return allowedDirection.dot(worldDirection) > .999999f;
    }

    /**
     * True when no link was blocked in the latest rebuild, and also before any update.
     */
    public boolean valid() {
        for (boolean b : blocked)
            if (b)
                return false;
        return true;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Gives the squared distance between segments p0-p1 and p2-p3. It solves for the closest
     * parameters, clamps them to 0..1, then refines once by alternating clamps. Segments shorter
     * than about 3e-5 use parameter 0. For parallel segments (0,0,0)-(1,0,0) and (0,1,0)-(1,1,0),
     * s and t stay 0 and the result is 1.
     */
    public static float segmentDistanceSquared(Vector3fc p0, Vector3fc p1, Vector3fc p2,
            Vector3fc p3) {
        float ux = p1.x() - p0.x(), uy = p1.y() - p0.y(), uz = p1.z() - p0.z();
        float vx = p3.x() - p2.x(), vy = p3.y() - p2.y(), vz = p3.z() - p2.z();
        float wx = p0.x() - p2.x(), wy = p0.y() - p2.y(), wz = p0.z() - p2.z();
        float a = ux * ux + uy * uy + uz * uz, b = ux * vx + uy * vy + uz * vz;
        float c = vx * vx + vy * vy + vz * vz, d = ux * wx + uy * wy + uz * wz;
        float e = vx * wx + vy * wy + vz * wz;
        float denominator = a * c - b * b, s = a < 1e-9f ? 0
                : clamp((b * e - c * d) / Math.max(1e-9f, denominator), 0, 1);

        float t = c < 1e-9f ? 0 : clamp((b * s + e) / c, 0, 1);
        s = a < 1e-9f ? 0 : clamp((b * t - d) / a, 0, 1);
        t = c < 1e-9f ? 0 : clamp((b * s + e) / c, 0, 1);
        float x = wx + s * ux - t * vx, y = wy + s * uy - t * vy, z = wz + s * uz - t * vz;
        return x * x + y * y + z * z;
    }
}
