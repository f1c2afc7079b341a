/*
 * Projects the aim ray from the camera onto the surface and records the point and normal of the
 * hit. When the ray misses, the point is placed on the ray at the last hit distance so it does not
 * jump.
 */
package pro.lordara.lovsplayer.client;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Picks a surface point and normal along the client aim ray. */
public final class SceneStrokePointer
{
    public final Vector3f point = new Vector3f();
    public final Vector3f normal = new Vector3f();
    private final Vector3f ray = new Vector3f();
    private final SurfaceSnapshot.Hit hit = new SurfaceSnapshot.Hit();
    /**
     * Distance of the last hit, kept between calls for misses.
     */
    private float depth;

    public boolean pick(SurfaceSnapshot mesh, Vector3fc camera, Vector3fc pointer)
    {
        this.ray.set(pointer).sub(camera);
        float length = this.ray.length();
        // A pointer at the camera position gives no direction.
        if (length < 1.0e-5f) return false;
        if (mesh.ray(camera, this.ray, 16.0f, this.hit))
        {
            this.point.set(this.hit.point);
            this.normal.set(this.hit.normal);
            this.depth = this.hit.distance;
            return true;
        }
        // On a miss, keep the last hit depth along the aim ray.
        if (this.depth <= 0.0f) this.depth = length;
        // The ray is normalized only here; on a hit its original length is passed.
        this.ray.div(length);
        this.point.set(camera).fma(this.depth, this.ray);
        // On a miss the normal faces back toward the camera.
        this.normal.set(this.ray).negate();
        return false;
    }
}
