// Stand-in for Minecraft's AABB: only what lovsplayer calls.
package net.minecraft.world.phys;

import java.util.Objects;
import java.util.Optional;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public AABB inflate(double d) { return new AABB(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d); }
    public AABB deflate(double d) { return inflate(-d); }
    public AABB move(double dx, double dy, double dz) { return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }
    /** Stretches the box along v: each negative component lowers the min side, each positive one raises the max side. */
    public AABB expandTowards(Vec3 v) {
        return new AABB(v.x < 0 ? minX + v.x : minX, v.y < 0 ? minY + v.y : minY, v.z < 0 ? minZ + v.z : minZ,
            v.x > 0 ? maxX + v.x : maxX, v.y > 0 ? maxY + v.y : maxY, v.z > 0 ? maxZ + v.z : maxZ);
    }

    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }
    public boolean contains(Vec3 v) {
        return v.x >= minX && v.x < maxX && v.y >= minY && v.y < maxY && v.z >= minZ && v.z < maxZ;
    }

    /** Where the segment from a to b first enters this box, if it does (a point inside counts at a). */
    public Optional<Vec3> clip(Vec3 a, Vec3 b) {
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double t0 = 0, t1 = 1;
        double[][] axes = {{a.x, dx, minX, maxX}, {a.y, dy, minY, maxY}, {a.z, dz, minZ, maxZ}};
        for (double[] s : axes) {
            if (Math.abs(s[1]) < 1.0E-12) {
                if (s[0] < s[2] || s[0] > s[3]) return Optional.empty();
            } else {
                double e = (s[2] - s[0]) / s[1], f = (s[3] - s[0]) / s[1];
                if (e > f) { double t = e; e = f; f = t; }
                t0 = Math.max(t0, e); t1 = Math.min(t1, f);
                if (t0 > t1) return Optional.empty();
            }
        }
        // With a inside the box t0 stays 0 and a itself comes back, unlike Minecraft, whose clip
        // gives empty then because it counts only an entry through a face.
        return Optional.of(new Vec3(a.x + dx * t0, a.y + dy * t0, a.z + dz * t0));
    }

    /**
     * Coordinates are compared with ==, so 0.0 matches -0.0 and NaN never matches, unlike
     * Minecraft, which compares each with Double.compare.
     */
    @Override public boolean equals(Object o) {
        return this == o || o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ
            && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
