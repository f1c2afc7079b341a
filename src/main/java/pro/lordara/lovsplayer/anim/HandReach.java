/*
 * Solves a two-segment reach of lengths l1 and l2 toward a target in the limb's local space. It
 * yields the upper segment's rotation, the bend angle, the end and elbow positions, and the
 * remaining error. Scratch vectors are reused fields, so an instance holds one solve at a time and
 * is read after solve returns.
 */
package pro.lordara.lovsplayer.anim;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class HandReach {
    public final Quaternionf upper = new Quaternionf();
    public final Vector3f end = new Vector3f();
    public final Vector3f elbow = new Vector3f();
    /**
     * bend is the second segment's angle in radians, 0 when straight and negative otherwise; error
     * is the gap between the requested length and the length reached.
     */
    public float bend, error;

    private final Vector3f direction = new Vector3f();
    private final Vector3f pole = new Vector3f();
    private final Vector3f y = new Vector3f();
    private final Vector3f z = new Vector3f();
    private final Vector3f x = new Vector3f();
    private final Vector3f local = new Vector3f();
    private final Matrix3f axes = new Matrix3f();

    public void solve(Vector3fc target, Vector3fc hint, float l1, float l2, float along) {
        direction.set(target);
        float requested = direction.length();
        // A zero or non-finite target falls back to +Y with length 0.
        if (!direction.isFinite() || requested < 1.0e-6F) {
            direction.set(0, 1, 0);
            requested = 0;
        } else {
            direction.div(requested);
        }

        // along offsets the end sideways on local X, so the in-plane reach excludes it: requested
        // 5 with along 3 gives 4.
        float planarReach = (float)Math.sqrt(Math.max(0, requested * requested - along * along));
        // d is clamped just inside the triangle limits, so the elbow always exists; with l1 = l2 =
        // 2 and a reach of 5, d is 3.9999.
        float d = Math.max(Math.abs(l1 - l2) + 1.0e-3F, Math.min(l1 + l2 - 1.0e-4F, planarReach));
        // Circle intersection: a is the elbow's distance along the direction and h its height off
        // that line; with l1 = l2 = d = 2, a = 1 and h = √3.
        float a = (l1 * l1 - l2 * l2 + d * d) / (2 * d);
        float h = (float)Math.sqrt(Math.max(0, l1 * l1 - a * a));

        // Removes the hint's component along the direction; when the hint is parallel or zero, an
        // axis is picked away from the direction instead.
        pole.set(hint).fma(-direction.dot(hint), direction);
        if (pole.lengthSquared() < 1.0e-8F) {
            pole.set(Math.abs(direction.x) < 0.8F ? 1 : 0, Math.abs(direction.x) < 0.8F ? 0 : 1, 0);
            pole.fma(-pole.dot(direction), direction);
        }
        pole.normalize();

        elbow.set(direction).mul(a).fma(h, pole);
        // Builds an orthonormal basis with y along the upper segment and z toward the reach point,
        // so local +Y maps onto the upper segment.
        y.set(elbow).normalize();
        z.set(direction).mul(d).sub(elbow).normalize();
        x.set(z).cross(y);
        if (x.lengthSquared() < 1.0e-8F) x.set(pole).cross(y);
        x.normalize();
        z.set(x).cross(y).normalize();
        axes.setColumn(0, x).setColumn(1, y).setColumn(2, z);
        upper.setFromNormalized(axes).normalize();

        // Law of cosines: d = l1 + l2 gives 0, and l1 = l2 = d = 2 gives acos(-0.5), so bend is
        // about -2.094.
        bend = -(float)Math.acos(Math.max(-1, Math.min(1,
                (d * d - l1 * l1 - l2 * l2) / (2 * l1 * l2))));
        local.set(along, l1 + l2 * (float)Math.cos(bend), l2 * (float)Math.sin(bend));
        upper.transform(local, end);

        // With a sideways offset the end no longer lies on the solved direction;
        // rotate the whole chain so the end points at the target again.
        if (along != 0) {
            x.set(end).normalize();
            x.cross(direction, y);
            // Shortest-arc quaternion, built from the cross product and 1 plus the dot product,
            // turning the current end direction onto the target direction.
            correction.set(y.x, y.y, y.z, 1 + x.dot(direction)).normalize();
            upper.premul(correction).normalize();
            upper.transform(local, end);
        }

        // The elbow is recomputed from the final rotation, so it agrees with any correction
        // applied.
        upper.transform(elbow.set(0, l1, 0));
        error = Math.abs(requested - end.length());
    }

    /**
     * Field initializers run at construction whatever their position, so solve can use this.
     */
    private final Quaternionf correction = new Quaternionf();
}
