/*
 * Finds one contact point on each side of a torso for a two-handed squeeze, casting rays outward
 * to the left and right from a midline point next to the anchor. The volume-based pick is tried
 * first and falls back to the mesh pick; on success both set the middle point and half width that
 * the runtime passes to the stroke.
 */
package pro.lordara.lovsplayer.client;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class SceneSqueezeTargets
{
    /**
     * Index 0 is cast toward negative frame x, index 1 toward positive.
     */
    public final SurfaceSnapshot.Hit[] hits =
        {new SurfaceSnapshot.Hit(), new SurfaceSnapshot.Hit()};
    public final boolean[] valid = new boolean[2];
    public final Vector3f middle = new Vector3f();
    /**
     * Keeps its last successful value when a pick fails.
     */
    public float halfWidth = 0.25f;
    private final Matrix4f inverse = new Matrix4f();
    private final Vector3f local = new Vector3f();
    private final Vector3f origin = new Vector3f();
    private final Vector3f direction = new Vector3f();
    private final Vector3f side = new Vector3f();
    /**
     * Only hits whose normal points along the ray by a dot product above 0.05 are accepted, i.e.
     * surfaces the ray is leaving.
     */
    private final SurfaceSnapshot.HitFilter exit = (x, y, z, nx, ny, nz) ->
        nx * direction.x + ny * direction.y + nz * direction.z > 0.05f;
    private final Matrix4f volumeInverse = new Matrix4f();
    private final Vector3f volumePoint = new Vector3f();

    public boolean pick(SceneTouchSurface surface, Matrix4fc frame,
        Vector3fc anchor, float shrink, float lift, float area)
    {
        if (surface.hasVolumes)
        {
            // The anchor is moved into frame space, put on the x = 0 centre line and raised by
            // lift * area / 64.
            this.inverse.set(frame).invert().transformPosition(this.local.set(anchor));
            this.local.x = 0.0f;
            this.local.y += lift * area / 64.0f;
            frame.transformPosition(this.local, this.middle);
            frame.transformDirection(this.side.set(1.0f, 0.0f, 0.0f)).normalize();
            boolean containsBoth = true;
            for (int arm = 0; arm < 2; arm++)
            {
                this.volumeInverse.set(surface.volumeFrames[arm]).invert()
                    .transformPosition(this.volumePoint.set(this.middle));
                // Both arms' volume frames must contain the middle point between y -0.025 and
                // 0.3375; otherwise the mesh pick is used.
                containsBoth &= this.volumePoint.y >= -0.025f
                    && this.volumePoint.y <= 0.3375f;
                surface.volumeFrames[arm].transformPosition(this.origin.set(
                    (arm == 0 ? -2 : 2) / 16.0f,
                    Math.max(0.015f, Math.min(0.30625f, this.volumePoint.y)),
                    -0.203125f));
                float sign = arm == 0 ? -1.0f : 1.0f;
                // With shrink 0 the direction is (±1.2, 0, -0.3), with shrink 1 it is (±1.4, 0,
                // -0.2), both normalized, so shrink turns the rays more sideways.
                frame.transformDirection(this.direction.set(sign * (1.2f + 0.2f * shrink),
                    0.0f, -(0.30f - 0.1f * shrink)).normalize());
                this.valid[arm] = surface.volumes[arm].ray(this.origin,
                    this.direction, 0.65f, this.hits[arm],
                    false, this.exit);
            }
            if (containsBoth && this.valid[0] && this.valid[1])
            {
                // Half width is half the hit separation measured along the frame side axis, at
                // least 0.08; hits 0.3 apart give 0.15.
                this.halfWidth = Math.max(0.08f,
                    Math.abs(this.local.set(this.hits[1].point).sub(this.hits[0].point)
                        .dot(this.side)) * 0.5f);
                this.middle.set(this.hits[0].point).add(this.hits[1].point).mul(0.5f);
                return true;
            }
        }
        // Reached when there are no volumes or the volume result is incomplete.
        return pick(surface.mesh, frame, anchor, shrink, lift, area);
    }
    public boolean pick(SurfaceSnapshot mesh, Matrix4fc frame, Vector3fc anchor,
        float shrink, float lift, float area)
    {
        this.inverse.set(frame).invert().transformPosition(this.local.set(anchor));
        this.local.x = 0.0f;
        this.local.y += lift * area / 64.0f;
        // Start the search in front of the surface.
        this.local.z += 0.10f;
        frame.transformPosition(this.local, this.middle);
        frame.transformDirection(this.side.set(1.0f, 0.0f, 0.0f)).normalize();
        for (int arm = 0; arm < 2; arm++)
        {
            float sign = arm == 0 ? -1.0f : 1.0f;
            this.direction.set(sign * (1.2f + 0.2f * shrink), 0.0f,
                -(0.30f - 0.1f * shrink)).normalize();
            frame.transformDirection(this.direction).normalize();
            this.origin.set(this.middle);
            // Rays start at the shared middle point and reach at most 0.65.
            this.valid[arm] = mesh.ray(this.origin, this.direction,
                0.65f, this.hits[arm], false, this.exit);
            if (!this.valid[arm])
            {
                // A placeholder point 0.25 to the side and a side-facing normal are written so
                // later code has data, while valid stays false.
                this.hits[arm].point.set(this.middle).fma(sign * 0.25f, this.side);
                frame.transformDirection(this.hits[arm].normal.set(sign, 0.0f, -0.4f))
                    .normalize();
            }
        }
        if (this.valid[0] && this.valid[1])
        {
            this.halfWidth = Math.max(0.08f,
                Math.abs(this.local.set(this.hits[1].point).sub(this.hits[0].point)
                    .dot(this.side)) * 0.5f);
            this.middle.set(this.hits[0].point).add(this.hits[1].point).mul(0.5f);
            // Succeeds only if hit 0's normal faces negative side and hit 1's faces positive side,
            // so the two hits lie on opposite flanks.
            return this.hits[0].normal.dot(this.side) < -0.1f
                && this.hits[1].normal.dot(this.side) > 0.1f;
        }
        return false;
    }
}
