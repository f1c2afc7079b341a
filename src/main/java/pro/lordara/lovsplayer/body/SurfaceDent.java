/*
 * Computes a rounded dent in a surface. Points near center are pushed back along normal by an
 * amount that falls off with sideways distance and with height above the dent plane, and that
 * amount is reduced near registered guard spheres and garment outlines. When the embedded squeeze
 * is active, displace, normal and near hand off to it, passing depth as the pressure and this dent
 * so the squeeze can still call protection. Guards and rings live in fixed four-slot arrays that
 * are filled in call order after clearGuards resets both counts.
 */
package pro.lordara.lovsplayer.body;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class SurfaceDent {
    public final Vector3f center = new Vector3f();
    public final Vector3f normal = new Vector3f(0, 0, -1);
    public float radius = 0.1f;
    public float depth;
    public final SurfaceSqueeze squeeze = new SurfaceSqueeze();
    /**
     * Sphere centers, with radii in guardRadii at the same index; only the first guardCount
     * entries are read, so stale slots beyond it are harmless.
     */
    private final Vector3f[] guards = { new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f() };
    private final float[] guardRadii = new float[4];
    private int guardCount;
    /**
     * Each row holds eight corners as consecutive x, y, z triples (24 floats); the matching
     * ringBounds row holds min x, y, z followed by max x, y, z.
     */
    private final float[][] rings = new float[4][24];
    private final float[][] ringBounds = new float[4][6];
    private int ringCount;

    /**
     * Only the counts are reset, and the arrays are overwritten by later guard and guardRings
     * calls.
     */
    public void clearGuards() { guardCount = 0; ringCount = 0; }

    // Stores an eight-corner outline (two rings of four) and its bounding box; at most four are kept.
    public void guardRings(Vector3f[] corners) {
        if (ringCount == 4) return;
        float[] ring = rings[ringCount];
        float[] bounds = ringBounds[ringCount++];
        // Starting at the infinities lets the first corner set both min and max; corners must hold
        // at least eight vectors.
        for (int axis = 0; axis < 3; axis++) {
            bounds[axis] = Float.POSITIVE_INFINITY;
            bounds[axis + 3] = Float.NEGATIVE_INFINITY;
        }
        for (int corner = 0; corner < 8; corner++) {
            for (int axis = 0; axis < 3; axis++) {
                float value = corners[corner].get(axis);
                ring[corner * 3 + axis] = value;
                bounds[axis] = Math.min(bounds[axis], value);
                bounds[axis + 3] = Math.max(bounds[axis + 3], value);
            }
        }
    }

    public void guard(Vector3fc torsoPoint, float radius) {
        // A fifth and later guard is silently dropped until clearGuards; the point is written into
        // a preallocated vector.
        if (guardCount < 4) { guards[guardCount].set(torsoPoint); guardRadii[guardCount++] = radius; }
    }

    /**
     * Returns 1 far from every guard and ring and falls smoothly toward 0 near them, keeping the
     * minimum over all of them. For example, a guard of radius 0.1 at distance 0.13 gives outside
     * 0.03, blend 0.48 and a factor of 0.2304 × 2.04 ≈ 0.47.
     */
    public float protection(float x, float y, float z) {
        float allowed = 1;
        for (int guard = 0; guard < guardCount; guard++) {
            float outside = guards[guard].distance(x, y, z) - guardRadii[guard];
            // The smoothstep runs over 0.0625 outside the sphere surface, and any point inside the
            // sphere gets 0.
            float blend = Math.max(0, Math.min(1, outside / 0.0625f));
            allowed = Math.min(allowed, blend * blend * (3 - 2 * blend));
        }
        for (int garment = 0; garment < ringCount; garment++) {
            float[] bounds = ringBounds[garment];
            // The box is padded by 0.0625, the distance where the ring factor reaches 1, so
            // skipping a ring outside it cannot change the result.
            if (x < bounds[0] - 0.0625f || x > bounds[3] + 0.0625f || y < bounds[1] - 0.0625f
                || y > bounds[4] + 0.0625f || z < bounds[2] - 0.0625f || z > bounds[5] + 0.0625f) continue;
            float[] ring = rings[garment];
            float nearest = Float.POSITIVE_INFINITY;
            for (int band = 0; band < 2; band++) for (int side = 0; side < 4; side++) {
                // Within each band of four corners the edges run 0→1, 1→3, 3→2 and 2→0, a closed
                // loop. No edges join the two bands.
                int a = (band * 4 + (side == 0 ? 0 : side == 1 ? 1 : side == 2 ? 3 : 2)) * 3;
                int b = (band * 4 + (side == 0 ? 1 : side == 1 ? 3 : side == 2 ? 2 : 0)) * 3;
                float dx = ring[b] - ring[a], dy = ring[b + 1] - ring[a + 1], dz = ring[b + 2] - ring[a + 2];
                // Projection onto the edge clamped to [0, 1] gives the closest point on the
                // segment; the 1e-12 floor avoids dividing by zero when two corners coincide.
                float t = Math.max(0, Math.min(1, ((x - ring[a]) * dx + (y - ring[a + 1]) * dy + (z - ring[a + 2]) * dz)
                    / Math.max(1e-12f, dx * dx + dy * dy + dz * dz)));
                float qx = x - ring[a] - dx * t, qy = y - ring[a + 1] - dy * t, qz = z - ring[a + 2] - dz * t;
                nearest = Math.min(nearest, qx * qx + qy * qy + qz * qz);
            }
            // Fully suppressed within 0.03125 of any ring edge and at full strength from 0.0625
            // onward.
            float blend = Math.max(0, Math.min(1, ((float) Math.sqrt(nearest) - 0.03125f) / 0.03125f));
            allowed = Math.min(allowed, blend * blend * (3 - 2 * blend));
        }
        return allowed;
    }

    public float amount(float x, float y, float z) {
        float dx = x - center.x, dy = y - center.y, dz = z - center.z;
        float height = dx * normal.x + dy * normal.y + dz * normal.z;
        // Squared distance perpendicular to normal, which holds only while normal is unit length.
        float distanceSquared = dx * dx + dy * dy + dz * dz - height * height;
        float rad = Math.max(0.001f, radius);
        float crown = 1 - distanceSquared / (rad * rad);
        if (crown <= 0 || Math.abs(height) >= 0.16f) return 0;
        // Zero for |height| up to 0.05 and 1 at the 0.16 cutoff, so the smoothstep fades the dent
        // out over that band. Example: radius 0.1, a point 0.05 sideways at height 0 gives crown
        // 0.75 and depth × 0.42.
        float plane = Math.max(0, (Math.abs(height) - 0.05f) / 0.11f);
        return depth * crown * crown * crown
               * (1 - plane * plane * (3 - 2 * plane)) * protection(x, y, z);
    }

    public Vector3f displace(float x, float y, float z, Vector3f output) {
        if (squeeze.active) return squeeze.displace(x, y, z, depth, this, output);
        return output.set(x, y, z).fma(-amount(x, y, z), normal);
    }

    /**
     * Tilts the undeformed normal object by the central-difference gradient of amount (step
     * 0.0001). The determinant, floored at 0.2, bounds the correction where the slope runs along
     * normal. Each call evaluates amount six times, each of which also evaluates protection.
     */
    public Vector3f normal(float x, float y, float z, Vector3fc object, Vector3f output) {
        if (squeeze.active) return squeeze.normal(x, y, z, object, depth, this, output);
        float step = 0.0001f;
        float slopeX = (amount(x + step, y, z) - amount(x - step, y, z)) / (2 * step);
        float slopeY = (amount(x, y + step, z) - amount(x, y - step, z)) / (2 * step);
        float slopeZ = (amount(x, y, z + step) - amount(x, y, z - step)) / (2 * step);
        float determinant = 1 - (normal.x * slopeX + normal.y * slopeY + normal.z * slopeZ);
        float compensation = normal.dot(object) / Math.max(0.2f, determinant);
        return output.set(object).add(compensation * slopeX, compensation * slopeY, compensation * slopeZ).normalize();
    }

    public boolean near(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        if (squeeze.active) return depth > 1e-7 && squeeze.near(minX, minY, minZ, maxX, maxY, maxZ);
        // The margin covers the dent radius plus the 0.16 height cutoff, so a box this test
        // rejects cannot be displaced. A depth at or below 1e-7 always reports false.
        float margin = radius + 0.16f;
        return depth > 1e-7 && center.x >= minX - margin && center.x <= maxX + margin
            && center.y >= minY - margin && center.y <= maxY + margin
            && center.z >= minZ - margin && center.z <= maxZ + margin;
    }
}
