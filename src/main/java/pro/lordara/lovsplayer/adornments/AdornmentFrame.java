/*
 * Holds one posed snapshot of a body: a world matrix for each bone, plus up to 64 oriented box
 * colliders. Each collider keeps a local box, its matrix, the inverse of that matrix and a cached
 * world-axis bounding box. Callers clear() and then add() boxes. Copying, blending two snapshots
 * and translating all go back through Box.set, so each box's cached data stays in step with its
 * matrix. The queries (surface pushing a point out, pick casting a segment, reparent moving a rig
 * anchor to another bone) read bones and the first count boxes. Scratch vectors are shared fields,
 * so overlapping calls on one instance overwrite each other's working values.
 */
package pro.lordara.lovsplayer.adornments;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class AdornmentFrame {
    /**
     * One matrix per bone, created once and then changed in place; add() ties a box to a bone by
     * object identity against these exact instances.
     */
    public final Matrix4f[] bones = new Matrix4f[AdornmentProject.BONES.length];
    public final Matrix4f toModel = new Matrix4f();
    /**
     * Fixed pool of reusable boxes; only the first count are live, and add() throws once all 64
     * are in use.
     */
    public final Box[] boxes = new Box[64];
    public int count;
    /**
     * Multiplies the link radius in attachment and the 0.025 exit margin in surface; interpolate
     * blends it linearly.
     */
    public float scale = 1f;
    /**
     * Scratch values for blend, so blending allocates nothing.
     */
    private final Vector3f position = new Vector3f();
    private final Vector3f otherPosition = new Vector3f();
    private final Vector3f size = new Vector3f();
    private final Vector3f otherSize = new Vector3f();
    private final Quaternionf orientation = new Quaternionf();
    private final Quaternionf otherOrientation = new Quaternionf();
    private final Matrix4f blended = new Matrix4f();
    /**
     * Scratch values for surface; surfaceStart holds the input point because callers may pass the
     * same vector as point and out.
     */
    private final Vector3f surfaceStart = new Vector3f();
    private final Vector3f surfaceCandidate = new Vector3f();
    private final Vector3f surfaceDirection = new Vector3f();

    public AdornmentFrame() {
        for (int index = 0; index < bones.length; ++index) bones[index] = new Matrix4f();
        for (int index = 0; index < boxes.length; ++index) boxes[index] = new Box();
    }

    /**
     * Only resets count; the pooled boxes keep stale data until add() overwrites them.
     */
    public void clear() { count = 0; }

    /**
     * Compares count and scale exactly, bone and live box matrices with a per-element tolerance of
     * 0.00001, and box extents exactly; toModel and box bone indexes take no part.
     */
    public boolean samePose(AdornmentFrame other) {
        if (count != other.count || scale != other.scale) return false;
        for (int index = 0; index < bones.length; ++index)
            if (!bones[index].equals(other.bones[index], 0.00001f)) return false;
        for (int index = 0; index < count; ++index) {
            Box a = boxes[index], b = other.boxes[index];
            if (!a.matrix.equals(b.matrix, 0.00001f) || !a.lo.equals(b.lo) || !a.hi.equals(b.hi)) return false;
        }
        return true;
    }

    /**
     * A box gets a bone index only when matrix is the very same object as one of bones; an equal
     * copy gets -1, and pick then skips that box.
     */
    public void add(Matrix4fc matrix, float x0, float y0, float z0, float x1, float y1, float z1) {
        if (count == boxes.length) throw new IllegalStateException("Too many body colliders");
        Box box = boxes[count++];
        box.set(matrix, x0, y0, z0, x1, y1, z1);
        box.bone = -1;
        for (int bone = 0; bone < bones.length; bone++) if (matrix == bones[bone]) { box.bone = bone; break; }
    }

    /**
     * Copies values into this frame's own matrices; Box.set recomputes each box's inverse and
     * world bounds rather than copying them.
     */
    public void set(AdornmentFrame source) {
        scale = source.scale; count = source.count; toModel.set(source.toModel);
        for (int bone = 0; bone < bones.length; ++bone) bones[bone].set(source.bones[bone]);
        for (int index = 0; index < count; ++index) {
            Box b = source.boxes[index];
            boxes[index].set(b.matrix, b.lo.x, b.lo.y, b.lo.z, b.hi.x, b.hi.y, b.hi.z);
            boxes[index].bone = b.bone;
        }
    }

    /**
     * Shifts the translation column of every bone and box matrix; re-running set afterwards is
     * what moves each box's inverse and world bounds too, otherwise the collision tests would use
     * the old position.
     */
    public void translate(float x, float y, float z) {
        for (Matrix4f bone : bones) bone.m30(bone.m30() + x).m31(bone.m31() + y).m32(bone.m32() + z);
        for (int index = 0; index < count; ++index) {
            Box b = boxes[index];
            b.matrix.m30(b.matrix.m30() + x).m31(b.matrix.m31() + y).m32(b.matrix.m32() + z);
            b.set(b.matrix, b.lo.x, b.lo.y, b.lo.z, b.hi.x, b.hi.y, b.hi.z);
        }
    }

    /**
     * Boxes are paired by index, so both frames must add them in the same order; with different
     * counts there is no pairing and the result snaps to b. t of 0 yields a's pose and 1 yields
     * b's.
     */
    public void interpolate(AdornmentFrame a, AdornmentFrame b, float t) {
        if (a.count != b.count) { set(b); return; }
        count = b.count; scale = a.scale + (b.scale - a.scale) * t;
        for (int bone = 0; bone < bones.length; bone++) blend(a.bones[bone], b.bones[bone], t, bones[bone]);
        for (int index = 0; index < count; ++index) {
            Box from = a.boxes[index], to = b.boxes[index];
            blend(from.matrix, to.matrix, t, blended);
            boxes[index].set(blended, lerp(from.lo.x, to.lo.x, t), lerp(from.lo.y, to.lo.y, t), lerp(from.lo.z, to.lo.z, t),
                    lerp(from.hi.x, to.hi.x, t), lerp(from.hi.y, to.hi.y, t), lerp(from.hi.z, to.hi.z, t));
            boxes[index].bone = to.bone;
        }
    }

    /**
     * Splits each matrix into translation, scale and rotation, lerps the first two, slerps the
     * rotation and rebuilds. Halfway between identity and a 180° turn about Y, an element-wise
     * lerp would zero m00 and m22, while this gives a clean 90° turn.
     */
    private void blend(Matrix4f a, Matrix4f b, float t, Matrix4f out) {
        a.getTranslation(position); b.getTranslation(otherPosition);
        a.getScale(size); b.getScale(otherSize);
        // The rotation read from a scaled matrix is not unit length, and slerp needs unit
        // quaternions.
        a.getUnnormalizedRotation(orientation).normalize();
        b.getUnnormalizedRotation(otherOrientation).normalize();
        out.translationRotateScale(position.lerp(otherPosition, t), orientation.slerp(otherOrientation, t), size.lerp(otherSize, t));
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Maps the rig's local x, y, z through its bone into world space. A linked rig without
     * preciseAnchor is then pushed clear of the colliders by the first link's radius times scale,
     * with the bone's axes as push directions. out is both the point and the result, which surface
     * allows.
     */
    public Vector3f attachment(AdornmentProject.Rig rig, Vector3f out) {
        int bone = rig.boneIndex();
        bones[bone].transformPosition(out.set(rig.x, rig.y, rig.z));
        if (rig.linked() && !rig.preciseAnchor)
            surface(out, rig.links.getFirst().radius() * scale, bones[bone], out);
        return out;
    }

    /**
     * Re-expresses a rig in targetBone's local space, keeping its current world anchor and world
     * orientation. It returns false and leaves the rig untouched for a bad index, a non-finite
     * result, or a local offset beyond 32 on any axis; the rig's fields change only after every
     * check passes.
     */
    public boolean reparent(AdornmentProject.Rig rig, int targetBone) {
        if (targetBone < 0 || targetBone >= bones.length) return false;
        Vector3f at = attachment(rig, new Vector3f());
        // The bone matrix is copied before inverting so the frame's pose is not altered.
        new Matrix4f(bones[targetBone]).invert().transformPosition(at);
        if (!at.isFinite() || Math.abs(at.x) > 32f || Math.abs(at.y) > 32f || Math.abs(at.z) > 32f) return false;
        // World orientation is the source bone's rotation followed by the rig's own angles;
        // multiplying by the inverse target rotation leaves the part relative to the target bone.
        Quaternionf world = bones[rig.boneIndex()].getUnnormalizedRotation(new Quaternionf()).normalize()
                .mul(AdornmentSimulation.angles(rig.pitch, rig.yaw, rig.roll));
        Quaternionf local = bones[targetBone].getUnnormalizedRotation(new Quaternionf()).normalize().invert().mul(world);
        Matrix3f rotation = new Matrix3f().set(local);
        // Euler angles from the local rotation, with a fallback near gimbal lock
        float cy = (float) Math.hypot(rotation.m00(), rotation.m01());
        // cy is the length of the first column's x and y parts. At or below 0.000001 the middle
        // angle is near ±90°, so the first angle is fixed at 0 and the third comes from m10 and
        // m11 alone.
        Vector3f angles = new Vector3f(cy > 0.000001f ? (float) Math.atan2(rotation.m12(), rotation.m22()) : 0f,
                (float) Math.atan2(-rotation.m02(), cy),
                cy > 0.000001f ? (float) Math.atan2(rotation.m01(), rotation.m00()) : (float) Math.atan2(-rotation.m10(), rotation.m11()));
        if (!angles.isFinite()) return false;
        rig.bone = AdornmentProject.BONES[targetBone];
        rig.x = at.x; rig.y = at.y; rig.z = at.z;
        rig.pitch = (float) Math.toDegrees(angles.x); rig.yaw = (float) Math.toDegrees(angles.y); rig.roll = (float) Math.toDegrees(angles.z);
        // From now on attachment uses the stored point as is, since it is the already-pushed
        // anchor, and skips the surface push.
        rig.preciseAnchor = true;
        return true;
    }

    // Pushes the point out of the colliders along the six axis directions and keeps the shortest way out.
    public Vector3f surface(Vector3fc point, float radius, Matrix4fc axes, Vector3f out) {
        // Copying into surfaceStart first is what lets point and out be the same vector.
        surfaceStart.set(point); out.set(point);
        boolean inside = false;
        // A point further than radius from every box comes back unchanged; with from equal to to,
        // intersects acts as a strict point-in-inflated-box test.
        for (int index = 0; index < count; ++index) if (boxes[index].intersects(point, point, radius)) { inside = true; break; }
        if (!inside) return out;
        float nearest = Float.POSITIVE_INFINITY;
        for (int face = 0; face < 6; ++face) {
            // Faces 0 and 1 push along z, 2 and 3 along x, 4 and 5 along y, with even faces going
            // negative; the directions are taken in the frame of axes, so pushes follow the bone's
            // orientation.
            int axis = face < 2 ? 2 : face < 4 ? 0 : 1;
            surfaceDirection.zero().setComponent(axis, face % 2 == 0 ? -1f : 1f);
            // transformDirection ignores translation; normalising keeps moved a true world
            // distance even when axes is scaled.
            axes.transformDirection(surfaceDirection).normalize();
            surfaceCandidate.set(surfaceStart); float moved = 0f;
            // Leaving one box can land inside another, so the candidate steps again; count + 1
            // passes bound the loop. If no direction gets clear within them, out keeps the
            // original point.
            for (int pass = 0; pass <= count; ++pass) {
                float exit = 0f;
                for (int index = 0; index < count; ++index)
                    exit = Math.max(exit, boxes[index].exitDistance(surfaceCandidate, surfaceDirection, radius));
                if (exit <= 0f) {
                    if (moved < nearest) { nearest = moved; out.set(surfaceCandidate); }
                    break;
                }
                // The margin moves the candidate past the face instead of onto it, so rounding
                // cannot leave it just inside. For example, exit 0.3 at scale 2 gives travel 0.35.
                float travel = exit + 0.025f * scale;
                moved += travel;
                // Prunes a direction once its path is already at least as long as the best exit
                // found.
                if (moved >= nearest) break;
                surfaceCandidate.fma(travel, surfaceDirection);
            }
        }
        return out;
    }

    /**
     * Oriented box: lo and hi bound it in local space and matrix maps it to world. inverse brings
     * points into local space so tests are axis-aligned, and worldLo and worldHi give a world-axis
     * box for cheap rejection. All of these are valid only after set().
     */
    public static final class Box {
        /**
         * -1 means the box is not tied to a bone; pick skips such boxes.
         */
        public int bone = -1;
        public final Matrix4f matrix = new Matrix4f();
        public final Matrix4f inverse = new Matrix4f();
        public final Vector3f lo = new Vector3f(), hi = new Vector3f();
        private final Vector3f worldLo = new Vector3f(), worldHi = new Vector3f(), a = new Vector3f(), b = new Vector3f(), inflation = new Vector3f();

        /**
         * Uses only the world-axis bounds, which enclose a rotated box loosely; the comparisons
         * are strict, so boxes that only touch do not overlap.
         */
        public boolean overlaps(Vector3fc center, Vector3fc half) {
            return center.x() + half.x() > worldLo.x && center.x() - half.x() < worldHi.x
                    && center.y() + half.y() > worldLo.y && center.y() - half.y() < worldHi.y
                    && center.z() + half.z() > worldLo.z && center.z() - half.z() < worldHi.z;
        }

        public boolean contains(Vector3fc point) {
            inverse.transformPosition(point, a);
            return a.x > lo.x && a.x < hi.x && a.y > lo.y && a.y < hi.y && a.z > lo.z && a.z < hi.z;
        }

        /**
         * Inflation gives, per local axis, the length of that row of the inverse. If matrix scales
         * by 2, each value is 0.5, so a world radius of 1 widens the local bounds by 0.5 on every
         * side.
         */
        public void set(Matrix4fc m, float x0, float y0, float z0, float x1, float y1, float z1) {
            matrix.set(m); inverse.set(m).invert();
            lo.set(x0, y0, z0); hi.set(x1, y1, z1);
            matrix.transformAab(x0, y0, z0, x1, y1, z1, worldLo, worldHi);
            // How much a world-space radius stretches along each local axis
            inflation.set(
                    (float) Math.sqrt(inverse.m00() * inverse.m00() + inverse.m10() * inverse.m10() + inverse.m20() * inverse.m20()),
                    (float) Math.sqrt(inverse.m01() * inverse.m01() + inverse.m11() * inverse.m11() + inverse.m21() * inverse.m21()),
                    (float) Math.sqrt(inverse.m02() * inverse.m02() + inverse.m12() * inverse.m12() + inverse.m22() * inverse.m22()));
        }

        /**
         * Slab test of the segment against the box grown by radius. It returns the fraction along
         * from→to where the segment enters (0 when from already lies inside) and positive infinity
         * on a miss.
         */
        private float ray(Vector3fc from, Vector3fc to, float radius) {
            inverse.transformPosition(from, a); inverse.transformPosition(to, b); b.sub(a);
            float enter = 0f, exit = 1f;
            for (int axis = 0; axis < 3; ++axis) {
                float min = lo.get(axis) - inflation.get(axis) * radius, max = hi.get(axis) + inflation.get(axis) * radius;
                float start = a.get(axis), delta = b.get(axis);
                // A segment parallel to this slab misses if it starts outside it; otherwise this
                // axis puts no limit on it.
                if (Math.abs(delta) < 0.00000001f) { if (start < min || start > max) return Float.POSITIVE_INFINITY; continue; }
                // For example, with min 0, max 1, start -1 and delta 4, the segment spans this
                // slab from 0.25 to 0.5 of its length.
                float first = (min - start) / delta, last = (max - start) / delta;
                if (first > last) { float swap = first; first = last; last = swap; }
                enter = Math.max(enter, first); exit = Math.min(exit, last);
                if (enter > exit) return Float.POSITIVE_INFINITY;
            }
            return enter;
        }

        /**
         * Returns 0 unless the point lies strictly inside the grown box. Otherwise it returns how
         * far to travel along direction to leave through the wall it is heading toward. Because
         * direction is unit length in world space, the value is a world distance.
         */
        private float exitDistance(Vector3fc point, Vector3fc direction, float radius) {
            inverse.transformPosition(point, a); inverse.transformDirection(direction, b);
            float exit = Float.POSITIVE_INFINITY;
            for (int axis = 0; axis < 3; ++axis) {
                float min = lo.get(axis) - inflation.get(axis) * radius, max = hi.get(axis) + inflation.get(axis) * radius;
                float start = a.get(axis), d = b.get(axis);
                // Being on or outside any slab already means the point is outside the box, so no
                // travel is needed.
                if (start <= min || start >= max) return 0f;
                if (Math.abs(d) > 0.00000001f) exit = Math.min(exit, ((d > 0f ? max : min) - start) / d);
            }
            // If direction has no usable component on any axis, exit stays infinite and 0 is
            // returned.
            return Float.isFinite(exit) ? Math.max(0f, exit) : 0f;
        }

        /**
         * Cheap rejection against the world bounds widened by radius comes first, then a strict
         * slab test in local space. enter >= exit rejects segments that only graze the box.
         */
        public boolean intersects(Vector3fc from, Vector3fc to, float radius) {
            if (Math.max(from.x(), to.x()) < worldLo.x - radius || Math.min(from.x(), to.x()) > worldHi.x + radius
                    || Math.max(from.y(), to.y()) < worldLo.y - radius || Math.min(from.y(), to.y()) > worldHi.y + radius
                    || Math.max(from.z(), to.z()) < worldLo.z - radius || Math.min(from.z(), to.z()) > worldHi.z + radius) return false;
            inverse.transformPosition(from, a); inverse.transformPosition(to, b); b.sub(a);
            float enter = 0f, exit = 1f;
            for (int axis = 0; axis < 3; axis++) {
                float min = lo.get(axis) - inflation.get(axis) * radius, max = hi.get(axis) + inflation.get(axis) * radius;
                float start = a.get(axis), delta = b.get(axis);
                if (Math.abs(delta) < 0.00000001f) { if (start <= min || start >= max) return false; continue; }
                float t0 = (min - start) / delta, t1 = (max - start) / delta;
                if (t0 > t1) { float temporary = t0; t0 = t1; t1 = temporary; }
                enter = Math.max(enter, t0); exit = Math.min(exit, t1);
                if (enter >= exit) return false;
            }
            return true;
        }
    }

    /**
     * Bone index, and the hit point expressed in that bone's local space.
     */
    public record Pick(int bone, Vector3f local) {}

    public Pick pick(Vector3fc from, Vector3fc to, float clearance) {
        return pick(from, to, clearance, 0, -1);
    }

    /**
     * Considers only boxes tied to a bone whose bit in hidden is clear, and only selectedBone's
     * boxes when it is non-negative; hidden 0b101 skips bones 0 and 2. The nearest entry wins,
     * ties keep the earlier box, and null means a miss or a non-finite local point.
     */
    public Pick pick(Vector3fc from, Vector3fc to, float clearance, int hidden, int selectedBone) {
        float nearest = Float.POSITIVE_INFINITY;
        Box hit = null;
        for (int index = 0; index < count; ++index) {
            Box box = boxes[index];
            if (box.bone < 0 || (hidden & (1 << box.bone)) != 0 || selectedBone >= 0 && box.bone != selectedBone) continue;
            float t = box.ray(from, to, clearance);
            if (t < nearest) { nearest = t; hit = box; }
        }
        if (hit == null) return null;
        // nearest is a fraction of the segment, so the hit point is the lerp from from to to; it
        // is 0 when from starts inside a box.
        Vector3f point = new Vector3f(from).lerp(to, nearest);
        new Matrix4f(bones[hit.bone]).invert().transformPosition(point);
        return point.isFinite() ? new Pick(hit.bone, point) : null;
    }
}
