/*
 * Poses an arm matrix from a yaw, an eye height and a side. update builds a body frame, places the
 * shoulder in it and turns the arm from there toward an anchor. fit instead bends the arm through
 * AdornmentReach to reach a point and returns the remaining gap. Static helpers measure pull
 * beyond a slack length and make a capped horizontal follow step.
 */
package pro.lordara.lovsplayer.adornments;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class AdornmentHand {
    public static final float PIXEL = 0.05859375f;
    public static final float PALM_Y = 9f;

    public final Matrix4f matrix = new Matrix4f();
    public final Vector3f palm = new Vector3f(), shoulder = new Vector3f();
    private final Matrix4f body = new Matrix4f();
    private final Quaternionf basis = new Quaternionf(), turn = new Quaternionf();
    private final Vector3f direction = new Vector3f();
    private final AdornmentReach reach = new AdornmentReach();
    private final Vector3f hint = new Vector3f();
    private float center;
    public float elbow;

    /**
     * side acts as a sign on the shoulder's x offset, and center shifts the arm pivot less for
     * slim arms. direction is brought into the body's rotation with transformInverse, so turn
     * swings the arm's local +y onto it. A zero-length or non-finite direction falls back to
     * straight down.
     */
    public void update(float yaw, float eyeHeight, int side, boolean slim, Vector3fc anchor) {
        center = -side * (slim ? 0.5f : 1f);
        elbow = 0f;
        body.translation(0f, eyeHeight - 1.62f, 0f)
                .rotateY((float) Math.toRadians(180f - yaw))
                .scale(-PIXEL, -PIXEL, PIXEL)
                .translate(0f, -24.016f, 0f);
        body.transformPosition(shoulder.set(-side * 5f + center, slim ? 2.5f : 2f, 0f));
        body.getUnnormalizedRotation(basis).normalize();
        direction.set(anchor).sub(shoulder);
        if (!direction.isFinite() || direction.lengthSquared() < 0.00000001f) direction.set(0f, -1f, 0f);
        else direction.normalize();
        basis.transformInverse(direction);
        turn.rotationTo(0f, 1f, 0f, direction.x, direction.y, direction.z);
        matrix.translation(shoulder).rotate(basis).rotate(turn).scale(PIXEL).translate(-center, 0f, 0f);
        matrix.transformPosition(palm.set(center, PALM_Y, 0f));
    }

    public float fit(Vector3fc point) {
        // The solver works in arm units, so the offset is divided by PIXEL and the solved end is
        // scaled back before measuring the gap to point.
        direction.set(point).sub(shoulder).div(PIXEL);
        reach.solve(direction, hint.set(0f, -1f, 0f), 4f, 5f, 0f);
        elbow = reach.bend;
        matrix.translation(shoulder).rotate(reach.upper).scale(PIXEL).translate(-center, 0f, 0f);
        palm.set(reach.end).mul(PIXEL).add(shoulder);
        return palm.distance(point);
    }

    public Vector3f meshPalm(Vector3f out) {
        turn.rotationX(elbow).transform(out.set(0f, 5f, 0f)).add(center, 4f, 0f);
        return matrix.transformPosition(out);
    }

    /**
     * Pull is the distance beyond a slack of 82% of length, with a floor of 0.08; distance 1 and
     * length 1 give 0.18.
     */
    public static double pull(double distance, double length) { return Math.max(0d, distance - Math.max(0.08d, length * 0.82d)); }

    public static Vector3f followStep(Vector3fc anchor, Vector3fc hand, double length, Vector3f out) {
        double pull = pull(anchor.distance(hand), length);
        out.set(hand).sub(anchor); out.y = 0f;
        float horizontal = out.length();
        // Only horizontal offset counts. Small pulls or offsets give no step; otherwise the step
        // is capped by 0.28, the horizontal offset and 0.55 × pull.
        if (pull <= 0.035d || horizontal <= 0.06f) return out.zero();
        return out.mul((float) (Math.min(0.28d, Math.min(horizontal, pull * 0.55d)) / horizontal));
    }
}
