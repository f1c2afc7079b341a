/*
 * Deforms points inside an oriented box. Along side the box is compressed, and the lost volume is
 * pushed out along up and front, while two contact brushes indent around contact points for the
 * share of the squeeze that is not pressed through. frame sets the axes and sizes and turns active
 * on, after which SurfaceDent routes its calls here and supplies depth as pressure along with
 * itself for protection. normal is derived from displace by finite differences, and near is a
 * conservative bounding test meant to skip geometry the squeeze cannot affect.
 */
package pro.lordara.lovsplayer.body;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class SurfaceSqueeze {
    public boolean active;
    public float separateWeight;
    public final Vector3f center = new Vector3f();
    /**
     * Expected to stay orthonormal, because displace projects offsets onto them; frame restores
     * that.
     */
    public final Vector3f side = new Vector3f(1, 0, 0), up = new Vector3f(0, 1, 0), front = new Vector3f(0, 0, 1);
    public float halfWidth = 0.25f, height = 0.25f, thickness = 0.25f, press = 1, brushRadius = 0.18f;
    /**
     * Contact points and their normals are public and are not set by frame, so callers write them
     * directly.
     */
    public final Vector3f[] contact = { new Vector3f(), new Vector3f() };
    public final Vector3f[] contactNormal = { new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0) };

    // Builds an orthonormal box from the frame's x and y axes and sizes it from width and radius.
    public void frame(Matrix4fc frame, Vector3fc middle, float width, float radius) {
        center.set(middle);
        frame.transformDirection(side.set(1, 0, 0)).normalize();
        frame.transformDirection(up.set(0, 1, 0)).normalize();
        // front is side × up, then up is rebuilt as front × side, so the three axes are
        // orthonormal even when the frame's axes are skewed or scaled.
        side.cross(up, front).normalize();
        front.cross(side, up).normalize();
        halfWidth = Math.max(0.08f, width);
        height = Math.max(0.1f, radius * 1.5f);
        thickness = Math.max(0.15f, radius * 1.5f);
        active = true;
    }

    /**
     * Gives (1 − v²)³, which is 1 at v = 0 and reaches 0 smoothly at |v| ≥ 1.
     */
    private static float window(float value) { float softness = Math.max(0, 1 - value * value); return softness * softness * softness; }

    public Vector3f displace(float x, float y, float z, float pressure, SurfaceDent dent, Vector3f out) {
        float localX = (x - center.x) * side.x + (y - center.y) * side.y + (z - center.z) * side.z;
        float localY = (x - center.x) * up.x + (y - center.y) * up.y + (z - center.z) * up.z;
        float localZ = (x - center.x) * front.x + (y - center.y) * front.y + (z - center.z) * front.z;
        // Zero while |localX| ≤ halfWidth, rising to 1 at 1.5 × halfWidth. Example: halfWidth 0.25
        // and localX 0.3 give load 0.4 and a window of 0.84³ ≈ 0.59.
        float load = Math.max(0, (Math.abs(localX) / halfWidth - 1) / 0.5f);
        float separation = Math.max(0, Math.min(1, separateWeight)), guard = dent.protection(x, y, z);
        // When separateWeight reaches 1, flesh is 0 and the whole effect moves to the contact
        // brushes.
        float flesh = Math.max(0, Math.min(1, press)) * (1 - separation);
        float field = window(load) * window(localY / height) * window(localZ / thickness) * guard;
        // Sideways compression, with volume pushed out along the up and front axes.
        float inward = Math.min(0.18f, Math.max(0, pressure) / halfWidth) * field * flesh;
        float lateral = -localX * inward;
        float upward = localY * (1 / (float)Math.sqrt(1 - inward) - 1);
        float forward = localZ * (1 / (float)Math.sqrt(1 - inward) - 1);
        out.set(x, y, z).fma(lateral, side).fma(upward, up).fma(forward, front);
        // Per-contact indentation for the part of the squeeze that is not fully pressed.
        if (flesh < 1) for (int finger = 0; finger < 2; finger++) {
            float px = x - contact[finger].x, py = y - contact[finger].y, pz = z - contact[finger].z;
            Vector3f normal = contactNormal[finger];
            float signed = px * normal.x + py * normal.y + pz * normal.z;
            float tangentSquared = Math.max(0, px * px + py * py + pz * pz - signed * signed);
            float radius = Math.max(0.001f, brushRadius);
            float patch = Math.max(0, 1 - tangentSquared / (radius * radius));
            // The base is 0.35 × pressure, rising to 0.7 × pressure at full press when separation
            // is 1.
            float indentation = (0.35f + 0.35f * Math.max(0, Math.min(1, press)) * separation) * pressure;
            if (separation > 0) indentation = Math.min(indentation, radius * 0.18f);
            // A cubic falloff out to brushRadius around the contact's normal line, limited to
            // within 0.1 along that normal and weighted by the unpressed share 1 − flesh.
            float finger3d = patch * patch * patch * (1 - flesh) * window(signed / 0.1f) * guard;
            out.fma(-indentation * finger3d, normal);
        }
        return out;
    }

    /**
     * Scratch vectors reused by every normal call, so one instance must not compute normals from
     * two threads at once.
     */
    private final Vector3f tangent = new Vector3f(), bitangent = new Vector3f();
    private final Vector3f a = new Vector3f(), b = new Vector3f(), c = new Vector3f(), d = new Vector3f();
    public Vector3f normal(float x, float y, float z, Vector3fc object, float pressure, SurfaceDent dent, Vector3f out) {
        // Uses the y axis as the helper unless object is within |y| ≥ 0.8 of it, then switches to
        // x, so the cross product never degenerates.
        tangent.set(Math.abs(object.y()) < 0.8f ? 0 : 1, Math.abs(object.y()) < 0.8f ? 1 : 0, 0).cross(object).normalize();
        bitangent.set(object).cross(tangent).normalize();
        float step = 0.0005f;
        displace(x + tangent.x * step, y + tangent.y * step, z + tangent.z * step, pressure, dent, a);
        displace(x - tangent.x * step, y - tangent.y * step, z - tangent.z * step, pressure, dent, b);
        displace(x + bitangent.x * step, y + bitangent.y * step, z + bitangent.z * step, pressure, dent, c);
        displace(x - bitangent.x * step, y - bitangent.y * step, z - bitangent.z * step, pressure, dent, d);
        // tangent × bitangent equals object on an undeformed surface, so the result keeps the
        // original facing when the displacement is zero.
        return a.sub(b).cross(c.sub(d), out).normalize();
    }

    public boolean near(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        float boxX = (minX + maxX) * 0.5f - center.x;
        float boxY = (minY + maxY) * 0.5f - center.y;
        float boxZ = (minZ + maxZ) * 0.5f - center.z;
        float extentX = (maxX - minX) * 0.5f, extentY = (maxY - minY) * 0.5f, extentZ = (maxZ - minZ) * 0.5f;
        // The contacts matter only when flesh can be below 1. The margin brushRadius + 0.1 covers
        // both the brush radius and the 0.1 normal window.
        if (separateWeight > 0 || press < 1) for (Vector3f point : contact) {
            float margin = brushRadius + 0.1f;
            if (point.x >= minX - margin && point.x <= maxX + margin && point.y >= minY - margin
                && point.y <= maxY + margin && point.z >= minZ - margin && point.z <= maxZ + margin) return true;
        }
        // The 1.5 × halfWidth side extent matches where the load window reaches zero.
        return press > 0
            && overlaps(side, 1.5f * halfWidth, boxX, boxY, boxZ, extentX, extentY, extentZ)
            && overlaps(up, height, boxX, boxY, boxZ, extentX, extentY, extentZ)
            && overlaps(front, thickness, boxX, boxY, boxZ, extentX, extentY, extentZ);
    }

    /**
     * A separating-axis test on a single axis. Only the three squeeze axes are tried, so it can
     * report overlap for boxes that do not touch, but it never misses one that does.
     */
    private static boolean overlaps(Vector3fc axis, float extent, float boxX, float boxY, float boxZ, float extentX, float extentY, float extentZ) {
        float projected = Math.abs(axis.x() * boxX + axis.y() * boxY + axis.z() * boxZ);
        float radius = extent + Math.abs(axis.x()) * extentX + Math.abs(axis.y()) * extentY + Math.abs(axis.z()) * extentZ;
        return projected <= radius;
    }
}
