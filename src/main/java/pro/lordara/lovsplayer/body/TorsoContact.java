/*
 * Models one circular dent on one of four faces of a tapered torso block running from y = −6 to 0.
 * Faces 0 and 1 lie at z = ∓2, and faces 2 and 3 at x = ∓half(y). target turns a u, v position
 * into a clamped dent center a, y and a radius; amount gives the cubic depth falloff, which
 * displaced and deformedNormal apply. pick casts a segment against the four faces. face, a and y
 * are shared state read by every method, and pick overwrites them.
 */
package pro.lordara.lovsplayer.body;

import org.joml.Vector3f;

public final class TorsoContact {
    /**
     * half(y) returns top at y = −6 and bottom at y = 0. outer is the face offset that pick uses.
     */
    public float top = 4, bottom = 4, outer;
    public int face;
    public float a, y, radius, depth;

    public float half(float torsoY) {
        // Half width interpolated between top and bottom over the torso height of 6.
        return top + (bottom - top) * (torsoY + 6) / 6;
    }

    /**
     * Front and back faces use twice the narrower half width, and side faces a fixed 4 spanning z
     * −2 to 2.
     */
    public float width() { return face < 2 ? 2 * Math.min(top, bottom) : 4; }
    public float outerU(float axis) {
        // Example: with top = bottom = 4, face 0 and axis 2 give 24 + 8/4.25 ≈ 25.88.
        return face < 2 ? (face == 0 ? 24 : 36) + axis * 4 / Math.max(4.25f, Math.max(top, bottom) + 0.25f)
            : (face == 2 ? 18 : 30) + axis * 2 / 2.25f;
    }

    public void target(float u, float v, float dx, float dy, float localScale, float requestedRadius) {
        // The radius is at least 0.1 and at most the smallest of the request, 2.8 and half the
        // width minus 0.1. For a width of 8 that limit is 2.8.
        radius = Math.max(0.1f, Math.min(requestedRadius, Math.min(2.8f, width() * 0.5f - 0.1f)));
        float maxA = width() * 0.5f - radius - 0.05f;
        // u from 0 to 1 spans the face centered on 0. The clamp keeps the whole disc 0.05 inside
        // the edge, collapsing to 0 when maxA is negative.
        a = clamp((u - 0.5f) * width() + dx * localScale, -Math.max(0, maxA), Math.max(0, maxA));
        // v = 0 maps to −6 and v = 1 to 0; because the radius never exceeds 2.8, the lower bound
        // stays below the upper one.
        y = clamp(-6 + v * 6 + dy * localScale, -6 + radius + 0.05f, -radius - 0.05f);
    }

    public Vector3f position(float offset, Vector3f out) {
        return face < 2 ? out.set(a, y, (face == 0 ? -1 : 1) * (2 + offset))
            : out.set((face == 2 ? -1 : 1) * (half(y) + offset), y, a);
    }

    public Vector3f normal(Vector3f out) {
        return face < 2 ? out.set(0, 0, face == 0 ? -1 : 1)
            : out.set(face == 2 ? -1 : 1, -(bottom - top) / 6, 0).normalize();
    }

    public float amount(float axis, float vertical) {
        float du = (axis - a) / radius;
        float dv = (vertical - y) / radius;
        float d2 = du * du + dv * dv;
        // With the default radius of 0, d2 is not finite, so nothing is displaced until target
        // sets a radius.
        return d2 >= 1 || !Float.isFinite(d2) ? 0 : depth * (1 - d2) * (1 - d2) * (1 - d2);
    }

    public Vector3f displaced(float x, float yPos, float z, Vector3f out) {
        float depthValue = amount(face < 2 ? x : z, yPos);
        // A positive depth always moves a point toward the torso middle, because faces 0 and 2 sit
        // on the negative side.
        float outward = face == 2 ? depthValue : face == 3 ? -depthValue : 0;
        float frontward = face == 0 ? depthValue : face == 1 ? -depthValue : 0;
        return out.set(x + outward, yPos, z + frontward);
    }

    public Vector3f deformedNormal(float x, float yPos, float z, Vector3f out) {
        float surfaceA = face < 2 ? x : z;
        float du = surfaceA - a;
        float dv = yPos - y;
        float distance = (du * du + dv * dv) / (radius * radius);
        float slopeA = 0, slopeY = 0;
        if (distance < 1) {
            float oneMinus = 1 - distance;
            // The analytic derivative of depth × (1 − d)³: 3(1 − d)² × (−2·du/r²) gives the factor
            // −6 × depth × (1 − d)²/r².
            float factor = -6 * depth * oneMinus * oneMinus / (radius * radius);
            slopeA = factor * du;
            slopeY = factor * dv;
        }
        if (face < 2) return out.set(slopeA, slopeY, face == 0 ? -1 : 1).normalize();
        // On side faces a runs along z, so slopeA goes into the z component.
        return out.set(face == 2 ? -1 : 1, slopeY - (bottom - top) / 6, slopeA).normalize();
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Intersects the segment from origin to end with each face plane, placed through a = 0, y = −3
     * and offset by outer. It keeps the smallest t in [0, 1] that falls inside the face bounds and
     * returns −1 if none does. hit is written only on success. Afterwards face is always 3, a is 0
     * and y is −3.
     */
    public int pick(Vector3f origin, Vector3f end, Vector3f hit) {
        float best = Float.POSITIVE_INFINITY;
        int bestFace = -1;
        Vector3f faceNormal = new Vector3f(), point = new Vector3f(), delta = new Vector3f(end).sub(origin);
        for (int i = 0; i < 4; i++) {
            face = i; a = 0; y = -3;
            position(outer, point); normal(faceNormal);
            float denominator = faceNormal.dot(delta);
            if (Math.abs(denominator) < 1e-7f) continue;
            float t = faceNormal.dot(point.sub(origin)) / denominator;
            if (t < 0 || t > 1 || t >= best) continue;
            point.set(origin).fma(t, delta);
            // The 0.001 tolerance keeps hits on face edges from being rejected by rounding.
            if (point.y < -6 || point.y > 0 || Math.abs(point.x) > half(point.y) + outer + 0.001f
                    || Math.abs(point.z) > 2 + outer + 0.001f) continue;
            best = t; bestFace = i; hit.set(point);
        }
        return bestFace;
    }
}
