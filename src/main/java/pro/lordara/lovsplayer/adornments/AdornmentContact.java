/*
 * Tests whether an oriented box overlaps an AdornmentFrame.Box, optionally cut off at a height, by
 * running the separating axis test in that box's local frame. set must be called first: it fills
 * the half-axis vectors and a world-aligned extent that allows a cheap early reject. separation
 * runs the same test and also records the smallest overlap in world units, which gives a push-out
 * vector. All working vectors are reused fields, so one instance handles one call at a time.
 */
package pro.lordara.lovsplayer.adornments;

import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class AdornmentContact {
    private final Vector3f center = new Vector3f(), extent = new Vector3f();
    private final Vector3f x = new Vector3f(), y = new Vector3f(), z = new Vector3f();
    private final Vector3f c = new Vector3f(), e = new Vector3f(), u = new Vector3f(), v = new Vector3f(), w = new Vector3f();
    private final Vector3f axis = new Vector3f();
    private final Vector3f normal = new Vector3f();
    private final Vector3f minimumNormal = new Vector3f();
    private Matrix4fc measuredInverse;
    private float minimumDepth;

    public void set(Vector3fc start, Quaternionfc orientation, float width, float length, float depth, float inset) {
        // The box spans from inset to length along local y and is padded by 0.015 in width and
        // depth; for length 1 and inset 0.2 the center is at 0.6 and the half-length is 0.4.
        // Capping inset at half the length keeps the half-length non-negative.
        inset = Math.min(inset, length * 0.5f);
        orientation.transform(x.set(width * 0.5f + 0.015f, 0f, 0f));
        orientation.transform(y.set(0f, (length - inset) * 0.5f, 0f));
        orientation.transform(z.set(0f, 0f, depth * 0.5f + 0.015f));
        orientation.transform(center.set(0f, (length + inset) * 0.5f, 0f)).add(start);
        // Half-size of the world-aligned box around the oriented box, taken as the sum of absolute
        // components of its half axes.
        extent.set(Math.abs(x.x) + Math.abs(y.x) + Math.abs(z.x), Math.abs(x.y) + Math.abs(y.y) + Math.abs(z.y), Math.abs(x.z) + Math.abs(y.z) + Math.abs(z.z));
    }

    public boolean intersects(AdornmentFrame.Box h) { return intersects(h, h.hi.y); }

    public boolean separation(AdornmentFrame.Box h, float maximumY, Vector3f outSeparation) {
        measuredInverse = h.inverse;
        minimumDepth = Float.POSITIVE_INFINITY;
        boolean result;
        try {
            result = intersects(h, maximumY);
        } finally {
            measuredInverse = null;
        }
        // When the result is true, every axis was tested, so minimumDepth is the least overlap;
        // the small margin moves the box just clear.
        if (result && Float.isFinite(minimumDepth)) outSeparation.set(minimumNormal).mul(minimumDepth + 0.0001f);
        else outSeparation.zero();
        return result;
    }

    public boolean intersects(AdornmentFrame.Box h, float maximumY) {
        if (!h.overlaps(center, extent)) return false;
        // Cuts the top of h at maximumY, then expresses the contact center and half axes in h's
        // local frame, relative to the center of the cut box.
        maximumY = Math.min(h.hi.y, maximumY);
        if (maximumY <= h.lo.y) return false;
        h.inverse.transformPosition(center, c);
        c.sub((h.lo.x + h.hi.x) * 0.5f, (h.lo.y + maximumY) * 0.5f, (h.lo.z + h.hi.z) * 0.5f);
        e.set(h.hi).sub(h.lo).mul(0.5f);
        e.y = (maximumY - h.lo.y) * 0.5f;
        h.inverse.transformDirection(x, u);
        h.inverse.transformDirection(y, v);
        h.inverse.transformDirection(z, w);
        // Fifteen candidate axes: h's three, the contact box's three face normals, and nine edge
        // cross products.
        return !separated(axis.set(1, 0, 0)) && !separated(axis.set(0, 1, 0)) && !separated(axis.set(0, 0, 1))
                && !separated(u.cross(v, axis)) && !separated(v.cross(w, axis)) && !separated(w.cross(u, axis))
                && !crossSeparated(u) && !crossSeparated(v) && !crossSeparated(w);
    }

    private boolean crossSeparated(Vector3f a) {
        return separated(axis.set(0, a.z, -a.y)) || separated(axis.set(-a.z, 0, a.x)) || separated(axis.set(a.y, -a.x, 0));
    }

    private boolean separated(Vector3f a) {
        // Near-zero axes come from parallel edges and cannot separate.
        if (a.lengthSquared() < 1.0e-14f) return false;
        float r = e.x * Math.abs(a.x) + e.y * Math.abs(a.y) + e.z * Math.abs(a.z)
                + Math.abs(u.dot(a)) + Math.abs(v.dot(a)) + Math.abs(w.dot(a));
        float d = c.dot(a);
        float eps = 1.0e-6f * (float) Math.sqrt(a.lengthSquared());
        if (Math.abs(d) >= r - eps) return true;
        if (measuredInverse != null) {
            Matrix4fc m = measuredInverse;
            // Applying the transpose of the inverse's linear part maps the local axis to a world
            // normal; dividing by its length gives the overlap in world units, with the sign
            // pointing from h toward the contact.
            normal.set(m.m00() * a.x + m.m01() * a.y + m.m02() * a.z,
                    m.m10() * a.x + m.m11() * a.y + m.m12() * a.z,
                    m.m20() * a.x + m.m21() * a.y + m.m22() * a.z);
            float length = normal.length();
            if (Float.isFinite(length) && length >= 1.0e-8f) {
                float depth = (r - Math.abs(d)) / length;
                if (depth < minimumDepth) {
                    minimumDepth = depth;
                    minimumNormal.set(normal).mul((d < 0f ? -1f : 1f) / length);
                }
            }
        }
        return false;
    }
}
