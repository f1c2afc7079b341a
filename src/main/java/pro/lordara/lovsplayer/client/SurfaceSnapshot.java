/*
 * Records every quad written to it in flat float arrays and answers ray queries against that
 * geometry. Each vertex takes eight floats (position, normal, texture UV), and when a quad's
 * fourth vertex finishes, an axis-aligned box for the quad is stored in a parallel array. reset
 * empties the record and installs the alpha test used during casts. ray then walks the quads,
 * skips those whose boxes the ray misses, and tests each remaining quad as two triangles, keeping
 * the nearest accepted hit.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Captures quads as positions, normals and texture coordinates together with per-quad bounds,
 * so rays can later be cast against the captured geometry.
 */
public final class SurfaceSnapshot implements VertexConsumer {
    /**
     * Decides from texture coordinates whether a hit point counts as solid; the default accepts
     * everything.
     */
    @FunctionalInterface
    public interface Alpha { boolean opaque(float u, float v); }
    /**
     * Final veto on a hit, given the hit point and its interpolated, unnormalized normal.
     */
    @FunctionalInterface
    public interface HitFilter { boolean accept(float x, float y, float z, float nx, float ny, float nz); }

    /**
     * Filled in place by ray, and only when it returns true; distance is measured along the
     * normalized direction.
     */
    public static final class Hit {
        public final Vector3f point = new Vector3f();
        public final Vector3f normal = new Vector3f();
        public float distance;
        public float u;
        public float v;
    }

    /**
     * Starts with room for 4096 vertices (1024 quads) at eight floats each; bounds starts with
     * room for 1024 quads at six floats each.
     */
    private float[] vertices = new float[32768];
    private float[] bounds = new float[6144];
    /**
     * Number of finished vertices, meaning those that have received setNormal; quads() divides it
     * by four.
     */
    private int count;
    private Alpha alpha = (u, v) -> true;

    private final Vector3f edge1 = new Vector3f(), edge2 = new Vector3f(), p = new Vector3f(), q = new Vector3f(), t = new Vector3f(), direction = new Vector3f();

    /**
     * The arrays keep their grown size, so later captures reuse the memory.
     */
    public void reset(Alpha alpha) { count = 0; this.alpha = alpha; }
    public int quads() { return count / 4; }
    /**
     * Combined size of both arrays in bytes, at four bytes per float.
     */
    public int capacity() { return vertices.length * 4 + bounds.length * 4; }

    private void capacityForVertex() {
        // Both arrays grow by doubling before vertex count's slot is touched: at count 4096,
        // 4097*8 exceeds 32768, so vertices becomes 65536 floats, and bounds doubles in the same
        // way when the 1025th quad needs its six slots.
        if ((count + 1) * 8 > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
        if ((count / 4 + 1) * 6 > bounds.length) bounds = Arrays.copyOf(bounds, bounds.length * 2);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // addVertex must come first for each vertex, because setUv and setNormal write into the
        // slot without growing the arrays.
        capacityForVertex();
        int i = count * 8;
        vertices[i] = x;
        vertices[i + 1] = y;
        vertices[i + 2] = z;
        return this;
    }

    // Only position, normal and texture UV are stored; color, overlay and light are ignored.
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { vertices[count * 8 + 6] = u; vertices[count * 8 + 7] = v; return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int i = count * 8;
        vertices[i + 3] = x;
        vertices[i + 4] = y;
        vertices[i + 5] = z;
        count++;
        // Every fourth finished vertex closes a quad, whose box (min x, y, z, then max x, y, z) is
        // taken over its four positions.
        if (count % 4 == 0) {
            int b = count / 4 - 1;
            int o = b * 6;
            for (int axis = 0; axis < 3; axis++) {
                float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
                for (int j = count - 4; j < count; j++) {
                    float value = vertices[j * 8 + axis];
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
                bounds[o + axis] = min;
                bounds[o + 3 + axis] = max;
            }
        }
        return this;
    }

    public boolean ray(Vector3fc origin, Vector3fc requestedDirection, float limit, Hit result) {
        return ray(origin, requestedDirection, limit, result, true);
    }

    public boolean ray(Vector3fc origin, Vector3fc requestedDirection, float limit, Hit result, boolean backfaceCulling) {
        return ray(origin, requestedDirection, limit, result, backfaceCulling, null);
    }

    /**
     * Returns the nearest hit along the ray, skipping back faces (when culling is requested),
     * transparent texels and hits rejected by the filter.
     */
    public boolean ray(Vector3fc origin, Vector3fc requestedDirection, float limit, Hit output, boolean backfaceCulling, HitFilter filter) {
        // A non-positive or non-finite limit, non-finite inputs or a near-zero direction give no
        // hit rather than an exception or NaN results.
        if (!Float.isFinite(limit) || limit <= 0.0f || !origin.isFinite() || !requestedDirection.isFinite()
                || requestedDirection.lengthSquared() < 1.0e-10) return false;
        direction.set(requestedDirection).normalize();
        // Each accepted hit shrinks bestDistance, so farther boxes and triangles are rejected
        // early and the last hit recorded is the nearest.
        float bestDistance = limit;
        boolean found = false;
        for (int quad = 0; quad < count / 4; quad++)
            if (box(quad * 6, origin, direction, bestDistance))
                for (int triangle = 0, base = quad * 32; triangle < 2; triangle++) {
            // A quad occupies floats base..base+31 and is split into triangles (0,1,2) and
            // (0,2,3), with each vertex 8 floats past the one before.
            int a = base, b = base + (triangle == 0 ? 8 : 16), c = base + (triangle == 0 ? 16 : 24);
            edge1.set(vertices[b] - vertices[a], vertices[b + 1] - vertices[a + 1], vertices[b + 2] - vertices[a + 2]);
            edge2.set(vertices[c] - vertices[a], vertices[c + 1] - vertices[a + 1], vertices[c + 2] - vertices[a + 2]);
            p.set(direction).cross(edge2);
            float determinant = edge1.dot(p);
            // A near-zero determinant means the ray runs parallel to the triangle's plane.
            if (Math.abs(determinant) < 1.0e-9) continue;
            t.set(origin).sub(vertices[a], vertices[a + 1], vertices[a + 2]);
            // u and v are the barycentric weights of the second and third corners; the tiny
            // tolerances let a ray along a shared edge hit one of the two triangles instead of
            // slipping between them.
            float u = t.dot(p) / determinant;
            if (u < -1.0e-6f || u > 1.000001f) continue;
            q.set(t).cross(edge1);
            float v = direction.dot(q) / determinant;
            if (v < -1.0e-6f || u + v > 1.000001f) continue;
            float distance = edge2.dot(q) / determinant;
            // Hits closer than 1.0e-5 are dropped so that a ray starting on a surface does not hit
            // that same surface.
            if (distance < 1.0e-5f || distance > bestDistance) continue;
            // Clamping keeps the interpolated attributes inside the triangle when the tolerance
            // let u or v stray slightly out.
            u = Math.max(0, Math.min(1, u));
            v = Math.max(0, Math.min(1 - u, v));
            float normalX = (1 - u - v) * vertices[a + 3] + u * vertices[b + 3] + v * vertices[c + 3];
            float normalY = (1 - u - v) * vertices[a + 4] + u * vertices[b + 4] + v * vertices[c + 4];
            float normalZ = (1 - u - v) * vertices[a + 5] + u * vertices[b + 5] + v * vertices[c + 5];
            // With culling on, a face counts only when its interpolated normal points against the
            // ray; grazing hits with a dot product near zero are skipped as well.
            if (backfaceCulling && normalX * direction.x + normalY * direction.y + normalZ * direction.z > -0.0001f) continue;
            float textureU = (1 - u - v) * vertices[a + 6] + u * vertices[b + 6] + v * vertices[c + 6];
            float textureV = (1 - u - v) * vertices[a + 7] + u * vertices[b + 7] + v * vertices[c + 7];
            // The alpha test runs on the interpolated texture UV, so cut-out texels let the ray
            // pass through to farther surfaces.
            if (!alpha.opaque(textureU, textureV)) continue;
            float pointX = origin.x() + distance * direction.x;
            float pointY = origin.y() + distance * direction.y;
            float pointZ = origin.z() + distance * direction.z;
            if (filter != null && !filter.accept(pointX, pointY, pointZ, normalX, normalY, normalZ)) continue;
            bestDistance = distance;
            output.distance = distance; output.u = textureU; output.v = textureV;
            output.point.set(origin).fma(distance, direction);
            // Only the stored normal is normalized; the filter received the raw interpolated one.
            output.normal.set(normalX, normalY, normalZ).normalize();
            found = true;
        }
        return found;
    }

    private boolean box(int offset, Vector3fc origin, Vector3fc ray, float limit) {
        // Slab test clipped to [0, limit], so boxes entirely behind the origin or beyond the
        // current best distance miss.
        float min = 0.0f, max = limit;
        for (int axis = 0; axis < 3; axis++) {
            float direction = ray.get(axis), origin_axis = origin.get(axis);
            // A ray parallel to this axis can meet the box only if the origin already lies within
            // its slab, give or take 1.0e-5.
            if (Math.abs(direction) < 1.0e-9) {
                if (origin_axis < bounds[offset + axis] - 1.0e-5f || origin_axis > bounds[offset + 3 + axis] + 1.0e-5f) return false;
                continue;
            }
            // Entry and exit distances for this axis: for bounds x in [1,2], origin x 0 and
            // direction x 0.5 they are 2 and 4, which narrows the interval to at most [2,4].
            float first = (bounds[offset + axis] - origin_axis) / direction;
            float second = (bounds[offset + 3 + axis] - origin_axis) / direction;
            min = Math.max(min, Math.min(first, second));
            max = Math.min(max, Math.max(first, second));
            if (min > max + 1.0e-5f) return false;
        }
        return true;
    }
}
