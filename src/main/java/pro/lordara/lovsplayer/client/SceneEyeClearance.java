/*
 * Moves an eye point out of a partner's head. The point is taken into the partner's local space
 * and tested against a cube of half-size 0.28125 centred 0.25 below the origin, padded by the
 * margin. If inside, it is pushed to the nearest face and mapped back, with the shift capped at
 * maximum.
 */
package pro.lordara.lovsplayer.client;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SceneEyeClearance {
    public static Vector3f outsideHead(Vector3f eye, Matrix4f partner, float margin, float maximum) {
        Matrix4f inverse = new Matrix4f(partner).invert();
        Vector3f local = inverse.transformPosition(new Vector3f(eye));
        Vector3f scale = partner.getScale(new Vector3f());
        // The world margin is divided by the smallest axis scale; for example, 0.1 at scale 0.5
        // becomes 0.2 local units.
        float units = margin / Math.max(0.01F, Math.min(scale.x, Math.min(scale.y, scale.z)));
        float x = local.x, y = local.y + 0.25F, z = local.z, half = 0.28125F + units;
        if (Math.abs(x) >= half || Math.abs(y) >= half || Math.abs(z) >= half) return new Vector3f(eye);
        // Push the eye out through the nearest face of the partner's head box
        float ax = half - Math.abs(x), ay = half - Math.abs(y), az = half - Math.abs(z);
        if (ax <= ay && ax <= az) local.x = Math.copySign(half, x == 0.0F ? 1.0F : x);
        else if (ay <= az) local.y = Math.copySign(half, y == 0.0F ? 1.0F : y) - 0.25F;
        else local.z = Math.copySign(half, z == 0.0F ? 1.0F : z);
        Vector3f safe = partner.transformPosition(local);
        Vector3f delta = safe.sub(eye);
        if (delta.length() > maximum) delta.normalize(maximum);
        return delta.add(eye);
    }

    private SceneEyeClearance() {}
}
