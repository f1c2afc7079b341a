/*
 * Sits between a model renderer and a real vertex consumer, collecting each vertex's sixteen
 * attributes until four have arrived and then deciding what happens to the quad. begin must be
 * called before any vertices, and it sets the output, the dent, the model matrix, its inverse and
 * the two normal matrices. Quads the dent cannot affect are copied straight through. The rest are
 * mapped back into the dent's local space, cut into a grid of smaller quads, pushed by the dent
 * and mapped forward again, and each sub-quad vertex is written to the output in one chained call.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.body.SurfaceDent;

/**
 * Vertex consumer that buffers quads and forwards them. Quads near an active surface dent are
 * subdivided and displaced by the dent; all other quads pass through untouched.
 */
public final class SurfaceDentMesh implements VertexConsumer {
    /**
     * Four buffered vertices, each laid out as position 0-2, color 3-6, texture UV 7-8, UV1 9-10,
     * UV2 11-12 and normal 13-15.
     */
    private final float[][] v = new float[4][16];
    /**
     * Corner positions in the dent's space, filled by quad() and reused by position() for every
     * sub-quad.
     */
    private final Vector3f[] local = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
    private final Matrix4f m = new Matrix4f(), inv = new Matrix4f();
    /**
     * normalMatrix is the inverse transpose of m and carries local normals to output space;
     * invNormal carries them back.
     */
    private final Matrix3f normalMatrix = new Matrix3f(), invNormal = new Matrix3f();
    /**
     * Number of vertices completed in the current quad; only setNormal advances it, so every other
     * attribute call writes into slot count.
     */
    private int count;
    private VertexConsumer out;
    private SurfaceDent dent;

    private final Vector3f p = new Vector3f();
    private final Vector3f n = new Vector3f();
    private final Vector3f bent = new Vector3f();

    public SurfaceDentMesh begin(VertexConsumer out, Matrix4fc matrix, SurfaceDent dent) {
        // Refuses to switch output or matrix mid-quad, because the buffered corners belong to the
        // previous begin.
        if (count != 0) throw new IllegalStateException("Incomplete surface quad");
        this.out = out;
        this.dent = dent;
        m.set(matrix);
        inv.set(m).invert();
        normalMatrix.set(m).invert().transpose();
        invNormal.set(normalMatrix).invert();
        return this;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        float[] q = v[count];
        q[0] = x; q[1] = y; q[2] = z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        float[] q = v[count];
        q[3] = r; q[4] = g; q[5] = b; q[6] = a;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float w) {
        v[count][7] = u; v[count][8] = w;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int w) {
        v[count][9] = u; v[count][10] = w;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int w) {
        v[count][11] = u; v[count][12] = w;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        float[] q = v[count];
        q[13] = x; q[14] = y; q[15] = z;
        // Only the fourth setNormal flushes the quad, after which the buffer is reused from slot
        // 0.
        if (++count == 4) {
            quad();
            count = 0;
        }
        return this;
    }

    private void raw(float[] q) {
        out.addVertex(q[0], q[1], q[2])
                .setColor((int) q[3], (int) q[4], (int) q[5], (int) q[6])
                .setUv(q[7], q[8])
                .setUv1((int) q[9], (int) q[10])
                .setUv2((int) q[11], (int) q[12])
                .setNormal(q[13], q[14], q[15]);
    }

    private void quad() {
        // A dent with no depth cannot move anything, so the quad is forwarded unchanged.
        if (dent.depth <= 1.0e-7) {
            for (float[] q : v) raw(q);
            return;
        }
        // When the last two corners coincide the quad is really a triangle and the grid below
        // would not fit it, so it is passed through.
        if (v[2][0] == v[3][0] && v[2][1] == v[3][1] && v[2][2] == v[3][2]) {
            for (float[] q : v) raw(q);
            return;
        }

        float minx = Float.POSITIVE_INFINITY, miny = minx, minz = minx;
        float maxx = Float.NEGATIVE_INFINITY, maxy = maxx, maxz = maxx;
        boolean inert = true;
        for (int i = 0; i < 4; i++) {
            // Corners go back through the inverse matrix so that bounds and protection are tested
            // in the same space as the dent.
            Vector3f q = inv.transformPosition(local[i].set(v[i][0], v[i][1], v[i][2]));
            minx = Math.min(minx, q.x); miny = Math.min(miny, q.y); minz = Math.min(minz, q.z);
            maxx = Math.max(maxx, q.x); maxy = Math.max(maxy, q.y); maxz = Math.max(maxz, q.z);
            // The quad is inert only when every corner reports no protection; one affected corner
            // is enough to subdivide.
            inert &= dent.protection(q.x, q.y, q.z) <= 0.0f;
        }
        if (inert || !dent.near(minx, miny, minz, maxx, maxy, maxz)) {
            for (float[] q : v) raw(q);
            return;
        }

        // Each side gets about 32 cells per unit of edge length, clamped to 1..48; the small
        // subtraction keeps an exact multiple from rounding up, so an edge of 0.5 gives 16 cells,
        // 0.25 gives 8 and 2.0 hits the cap of 48.
        int sx = Math.min(48, Math.max(1, (int) Math.ceil(local[0].distance(local[1]) * 32.0f - 1.0e-4f)));
        int sy = Math.min(48, Math.max(1, (int) Math.ceil(local[0].distance(local[3]) * 32.0f - 1.0e-4f)));
        for (int y = 0; y < sy; y++) {
            for (int x = 0; x < sx; x++) {
                float umin = (float) x / sx, umax = (x + 1.0f) / sx;
                float vmin = (float) y / sy, vmax = (y + 1.0f) / sy;
                // Sub-quad corners follow the parent's winding 0,1,2,3, which blend and position
                // both assume.
                emit(umin, vmin); emit(umax, vmin); emit(umax, vmax); emit(umin, vmax);
            }
        }
    }

    private float blend(int o, float u, float w) {
        // Bilinear interpolation: u runs from corner 0 to 1 along the top and from 3 to 2 along
        // the bottom, and w runs from top to bottom; at u=0.5, w=0 the result is the midpoint of
        // corners 0 and 1.
        float top = v[0][o] + (v[1][o] - v[0][o]) * u;
        float bottom = v[3][o] + (v[2][o] - v[3][o]) * u;
        return top + (bottom - top) * w;
    }

    private void position(float u, float w, Vector3f out) {
        // Uses the same bilinear weights as blend, applied to the local-space corners so that
        // displacement happens before the matrix.
        out.set(local[0]).mul((1 - u) * (1 - w))
                .fma(u * (1 - w), local[1])
                .fma(u * w, local[2])
                .fma((1 - u) * w, local[3]);
    }

    private void emit(float u, float w) {
        float overlayU = blend(9, u, w), overlayV = blend(10, u, w);
        float brightU = blend(11, u, w), brightV = blend(12, u, w);
        position(u, w, p);
        // The interpolated output-space normal is taken back into local space for the dent to
        // bend.
        invNormal.transform(bent.set(blend(13, u, w), blend(14, u, w), blend(15, u, w))).normalize();
        // Where the dent gives no protection, the original interpolated normal is kept; it is
        // already in output space.
        if (dent.protection(p.x, p.y, p.z) <= 0.0f) {
            n.set(blend(13, u, w), blend(14, u, w), blend(15, u, w));
        } else {
            dent.normal(p.x, p.y, p.z, bent, n);
            // The dent's local normal is carried to output space and renormalized, because the
            // matrix may scale it.
            normalMatrix.transform(n).normalize();
        }
        // Displacement is applied in local space, then m moves the point to where the output
        // expects it.
        dent.displace(p.x, p.y, p.z, p);
        m.transformPosition(p);

        // Integer attributes are rounded rather than truncated, so interpolated values land on the
        // nearest whole number.
        out.addVertex(p.x, p.y, p.z)
                .setColor(Math.round(blend(3, u, w)), Math.round(blend(4, u, w)), Math.round(blend(5, u, w)), Math.round(blend(6, u, w)))
                .setUv(blend(7, u, w), blend(8, u, w))
                .setUv1(Math.round(overlayU), Math.round(overlayV))
                .setUv2(Math.round(brightU), Math.round(brightV))
                .setNormal(n.x, n.y, n.z);
    }
}
