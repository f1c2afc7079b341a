/*
 * Wraps another vertex consumer and buffers each incoming quad. A quad that faces the contact is
 * rebuilt as a grid of smaller quads, each corner displaced and given a new normal by the contact.
 * Every other quad is passed on as received. begin must run before each batch. It stores the
 * target consumer and the contact, and precomputes the posed matrix scaled by 1/16, its inverse
 * and its normal matrix. Attributes must arrive in the order addVertex, setColor, setUv, setUv1,
 * setUv2, setNormal, since only setNormal moves on to the next vertex.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.body.TorsoContact;

/** Re-emits torso quads facing the contact as a fine, dented grid; other quads pass through unchanged. */
public final class TorsoTouchMesh implements VertexConsumer {
    /**
     * One row per buffered vertex: 0-2 position, 3-6 color, 7-8 uv, 9-10 uv1, 11-12 uv2, 13-15
     * normal; integer attributes are stored as floats and cast back on output.
     */
    private final float[][] data = new float[4][16];
    private final Vector3f[] local = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
    private final Matrix4f matrix = new Matrix4f();
    private final Matrix4f inverse = new Matrix4f();
    private final Matrix3f normals = new Matrix3f();
    private final Vector3f at = new Vector3f();
    private final Vector3f normal = new Vector3f();
    private final Vector3f faceNormal = new Vector3f();
    private VertexConsumer out;
    private TorsoContact dent;
    /**
     * Vertices of the current quad already buffered, from 0 to 3; it is reset to 0 as soon as a
     * quad is flushed.
     */
    private int count;

    /** Installs the posed torso transform and contact before the model emits its four vertices. */
    public TorsoTouchMesh begin(VertexConsumer out, Matrix4fc posedBone, TorsoContact dent) {
        // A half-buffered quad would otherwise be finished with another bone's matrix and contact.
        if (count != 0) throw new IllegalStateException("Incomplete torso quad");
        this.out = out;
        this.dent = dent;
        // After the 1/16 scale, local coordinates are sixteen times the units of the posed bone's
        // space, and the inverse maps incoming positions into those local units.
        matrix.set(posedBone).scale(1f / 16f);
        inverse.set(matrix).invert();
        // The inverse-transpose keeps normals perpendicular to surfaces under non-uniform scale;
        // the contact normal goes through it too, so it can be compared with the incoming vertex
        // normals.
        normals.set(matrix).invert().transpose();
        dent.normal(faceNormal);
        normals.transform(faceNormal).normalize();
        return this;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        float[] d = data[count];
        d[0] = x; d[1] = y; d[2] = z;
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        float[] d = data[count];
        d[3] = r; d[4] = g; d[5] = b; d[6] = a;
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) {
        data[count][7] = u;
        data[count][8] = v;
        return this;
    }

    @Override public VertexConsumer setUv1(int u, int v) {
        data[count][9] = u;
        data[count][10] = v;
        return this;
    }

    @Override public VertexConsumer setUv2(int u, int v) {
        data[count][11] = u;
        data[count][12] = v;
        return this;
    }

    @Override public VertexConsumer setNormal(float x, float y, float z) {
        float[] d = data[count];
        d[13] = x; d[14] = y; d[15] = z;
        // The fourth normal completes the quad, which is processed at once so that the same four
        // rows can be reused.
        if (++count == 4) {
            quad();
            count = 0;
        }
        return this;
    }

    private void raw(float[] d) {
        out.addVertex(d[0], d[1], d[2]).setColor((int) d[3], (int) d[4], (int) d[5], (int) d[6])
                .setUv(d[7], d[8]).setUv1((int) d[9], (int) d[10]).setUv2((int) d[11], (int) d[12])
                .setNormal(d[13], d[14], d[15]);
    }

    private void quad() {
        // The quad passes through when the dent is negligible or when its first normal is off the
        // contact normal. With unit vectors, a dot product of .98 allows about 11 degrees.
        if (dent.depth <= 1.0E-5F || faceNormal.dot(data[0][13], data[0][14], data[0][15]) < .98F) {
            for (float[] d : data) raw(d);
            return;
        }
        for (int i = 0; i < 4; i++) inverse.transformPosition(local[i].set(data[i][0], data[i][1], data[i][2]));
        // Cells per side are about two per local unit along edge 0 to 1, clamped to 1 to 32; the
        // tiny subtraction stops exact lengths gaining a cell, e.g. length 4 gives 8 cells and
        // length 4.2 gives ceil(8.4) = 9.
        int nx = Math.min(32, Math.max(1, (int) Math.ceil(local[0].distance(local[1]) * 2F - .0001F)));
        int ny = Math.min(24, Math.max(1, (int) Math.ceil(local[0].distance(local[3]) * 2F - .0001F)));
        // Each cell is emitted as its own quad in the source's winding, with corner 0 at (0,0), 1
        // at (1,0), 2 at (1,1) and 3 at (0,1); shared edges use identical u,v, so neighbouring
        // cells meet exactly.
        for (int y = 0; y < ny; y++) for (int x = 0; x < nx; x++) {
            emit((float) x / nx, (float) y / ny); emit((x + 1F) / nx, (float) y / ny);
            emit((x + 1F) / nx, (y + 1F) / ny); emit((float) x / nx, (y + 1F) / ny);
        }
    }

    /**
     * Bilinear blend of attribute i over the four corners, e.g. u = .5, v = 0 averages vertices 0
     * and 1.
     */
    private float blend(int i, float u, float v) {
        return (data[0][i] * (1 - u) + data[1][i] * u) * (1 - v)
                + (data[3][i] * (1 - u) + data[2][i] * u) * v;
    }

    private void emit(float u, float v) {
        at.set(local[0]).mul((1 - u) * (1 - v)).fma(u * (1 - v), local[1]).fma(u * v, local[2])
                .fma((1 - u) * v, local[3]);
        // The normal is sampled at the undisplaced point, because the next call overwrites at with
        // the displaced position.
        dent.deformedNormal(at.x, at.y, at.z, normal);
        normals.transform(normal).normalize();
        dent.displaced(at.x, at.y, at.z, at);
        matrix.transformPosition(at);
        // Integer attributes are rounded from their blended values rather than truncated.
        out.addVertex(at.x, at.y, at.z).setColor(Math.round(blend(3, u, v)), Math.round(blend(4, u, v)),
                Math.round(blend(5, u, v)), Math.round(blend(6, u, v))).setUv(blend(7, u, v), blend(8, u, v))
                .setUv1(Math.round(blend(9, u, v)), Math.round(blend(10, u, v)))
                .setUv2(Math.round(blend(11, u, v)), Math.round(blend(12, u, v)))
                .setNormal(normal.x, normal.y, normal.z);
    }
}
