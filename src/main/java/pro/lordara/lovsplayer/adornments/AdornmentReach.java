/*
 * Solves a two-segment limb so its end reaches a target given relative to the limb root. It writes
 * the upper segment's rotation, the end and elbow positions, the bend of the lower segment and the
 * leftover distance error. The hint picks the side the elbow bends toward. The public fields hold
 * the results until the next solve.
 */
package pro.lordara.lovsplayer.adornments;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class AdornmentReach {
    public final Quaternionf upper = new Quaternionf();
    public final Vector3f end = new Vector3f(), elbow = new Vector3f();
    public float bend, error;
    private final Vector3f d = new Vector3f(), pole = new Vector3f(), y = new Vector3f(), z = new Vector3f(), x = new Vector3f(), local = new Vector3f();
    private final Matrix3f basis = new Matrix3f();
    private final Quaternionf twist = new Quaternionf();

    public void solve(Vector3fc target, Vector3fc hint, float upperLength, float lowerLength, float perpendicularOffset) {
        d.set(target);
        float rawDistance = d.length();
        // A zero or non-finite target falls back to straight up with zero distance.
        if (!d.isFinite() || rawDistance < 1.0e-6F) { d.set(0, 1, 0); rawDistance = 0F; } else d.div(rawDistance);

        float planar = (float)Math.sqrt(Math.max(0F, rawDistance * rawDistance - perpendicularOffset * perpendicularOffset));
        // Clamped just inside the reachable band so the triangle always exists; with both lengths
        // 4 and a target at 10, distance becomes about 8 and error ends near 2.
        float distance = Math.max(Math.abs(upperLength - lowerLength) + 1.0e-3F,
                Math.min(upperLength + lowerLength - 1.0e-4F, planar));
        // By the law of cosines, lengths 4 and 4 with distance 6 give along 3 and height sqrt(7) ≈
        // 2.65.
        float along = (upperLength * upperLength - lowerLength * lowerLength + distance * distance) / (2F * distance);
        float heightSquared = Math.max(0F, upperLength * upperLength - along * along);
        float height = (float)Math.sqrt(heightSquared);

        // Keeps only the hint's part perpendicular to d; when that vanishes, the x axis is used,
        // or the y axis if d lies close to x.
        pole.set(hint).fma(-d.dot(hint), d);
        if (pole.lengthSquared() < 1.0e-8F) {
            pole.set(Math.abs(d.x) < 0.8F ? 1 : 0, Math.abs(d.x) < 0.8F ? 0 : 1, 0);
            pole.fma(-pole.dot(d), d);
        }
        pole.normalize();
        elbow.set(d).mul(along).fma(height, pole);

        y.set(elbow).normalize(); // local +Y follows the upper-arm direction
        z.set(d).mul(distance).sub(elbow).normalize();
        x.set(z).cross(y);
        if (x.lengthSquared() < 1.0e-8F) x.set(pole).cross(y);
        x.normalize();
        z.set(x).cross(y).normalize();
        basis.setColumn(0, x).setColumn(1, y).setColumn(2, z);
        upper.setFromNormalized(basis).normalize();

        // Deflection of the lower segment from straight; in the example cosLower = (36 − 32) / 32
        // = 0.125, bend ≈ −1.45 rad, and local then has length 6.
        float cosLower = (distance * distance - upperLength * upperLength - lowerLength * lowerLength)
                / (2F * upperLength * lowerLength);
        bend = -(float)Math.acos(Math.max(-1F, Math.min(1F, cosLower)));
        local.set(perpendicularOffset, upperLength + lowerLength * (float)Math.cos(bend),
                lowerLength * (float)Math.sin(bend));
        upper.transform(local, end);

        // With a sideways offset, rotate the whole limb so the end lies along the target direction.
        if (perpendicularOffset != 0F) {
            x.set(end).normalize();
            x.cross(d, y);
            twist.set(y.x, y.y, y.z, 1F + x.dot(d)).normalize();
            upper.premul(twist).normalize();
            upper.transform(local, end);
        }
        // Recomputed from upper because the twist may have moved the elbow.
        upper.transform(elbow.set(0, upperLength, 0));
        error = Math.abs(rawDistance - end.length());
    }
}
