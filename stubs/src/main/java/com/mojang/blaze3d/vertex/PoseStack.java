// Stand-in for Minecraft's PoseStack (JOML matrices): only what lovsplayer calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A stack of poses, each a position matrix, a normal matrix and a flag for skipping
 * renormalisation; pushPose copies the top, popPose drops it, and transforms change only the top,
 * clearing the flag on non-uniform scale.
 */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0 || y < 0 || z < 0) p.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        } else {
            p.normal.scale(1 / x, 1 / y, 1 / z);
            p.trustedNormals = false;
        }
    }

    public void mulPose(Quaternionf rotation) {
        Pose p = last();
        p.pose.rotate(rotation);
        p.normal.rotate(rotation);
    }

    public void mulPose(Matrix4f matrix) {
        Pose p = last();
        p.pose.mul(matrix);
        p.normal.mul(matrix.normal(new Matrix3f()));
        Vector3f scale = matrix.getScale(new Vector3f());
        if (Math.abs(scale.x - 1) > 1e-5f || Math.abs(scale.y - 1) > 1e-5f || Math.abs(scale.z - 1) > 1e-5f)
            p.trustedNormals = false;
    }

    public void pushPose() { poses.addLast(last().copy()); }

    public void popPose() { poses.removeLast(); }

    public Pose last() { return poses.getLast(); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;
        boolean trustedNormals = true;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }

        public Vector3f transformNormal(Vector3f normal, Vector3f dest) {
            return transformNormal(normal.x, normal.y, normal.z, dest);
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f dest) {
            Vector3f v = normal.transform(x, y, z, dest);
            return trustedNormals ? v : v.normalize();
        }

        public Pose copy() {
            Pose p = new Pose(new Matrix4f(pose), new Matrix3f(normal));
            p.trustedNormals = trustedNormals;
            return p;
        }
    }
}
