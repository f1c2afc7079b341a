/*
 * Holds one scene guest's appearance, clip JSON, join tick and local placement points, with
 * helpers to check and place them. valid and recoverSpawnPoint guard loaded data: every point must
 * be finite and within 64 blocks horizontally and 32 vertically. When no spawn point is stored, it
 * is sampled from the guest's clip at its join tick relative to the host's entry. The static
 * helpers turn local points into world coordinates, test arrival near a target, and test whether a
 * box lies wholly behind the camera.
 */
package pro.lordara.lovsplayer.anim;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Слот гостя сцены: внешность, клип и точки размещения. */
public final class SceneGuest {
    public int joinTick;
    public String appearance = "";
    public String clip = "";
    public ActorMotion origin = new ActorMotion();
    public ActorMotion point = new ActorMotion();
    public ActorMotion spawnPoint;
    private transient String nameSource;
    private transient String nameCache;

    public boolean valid() {
        return joinTick >= 0 && appearance != null && !appearance.isBlank() && clip != null && !clip.isBlank()
            && origin != null && point != null
            && finite(origin) && finite(point) && (spawnPoint == null || finite(spawnPoint));
    }

    private static boolean finite(ActorMotion p) {
        return Float.isFinite(p.x) && Float.isFinite(p.y) && Float.isFinite(p.z)
            && Float.isFinite(p.yaw) && Math.abs(p.x) <= 64 && Math.abs(p.y) <= 32 && Math.abs(p.z) <= 64;
    }

    /** Восстанавливает точку появления из клипа гостя на момент входа. */
    public boolean recoverSpawnPoint(int hostEntryTicks) {
        if (spawnPoint == null) {
            NpcAnimation animation = NpcAnimation.fromJson(clip);
            if (animation.isEmpty()) return false;
            // Local tick is joinTick minus host entry ticks, both floored at 0: join 100 with
            // entry 40 samples tick 60, and a negative result clamps to 0.
            ActorMotion saved = animation.sampleMotion(Math.max(0, joinTick - Math.max(0, hostEntryTicks)), false);
            if (saved == null || !finite(saved)) return false;
            spawnPoint = saved.copy();
        }
        // An already stored point is only validated, not re-sampled.
        return finite(spawnPoint);
    }

    /** Проверяет, что позиция достаточно близка к целевой точке. */
    public static boolean atApproach(double x, double y, double z, double[] target) {
        double dx = x - target[0];
        double dz = z - target[2];
        // Horizontal distance under 0.8 (0.64 squared) and height difference under 1.1; target
        // holds x, y, z.
        return dx * dx + dz * dz < .64 && Math.abs(y - target[1]) < 1.1;
    }

    public void rebasePoints(double ox, double oy, double oz, float yaw,
                             double nx, double ny, double nz, float nextYaw) {
        // origin is left as is; only point and the optional spawn point are rebased.
        point = point.rebase(ox, oy, oz, yaw, nx, ny, nz, nextYaw);
        if (spawnPoint != null) {
            spawnPoint = spawnPoint.rebase(ox, oy, oz, yaw, nx, ny, nz, nextYaw);
        }
    }

    public static double[] world(ActorMotion local, double x, double y, double z, float yaw) {
        double radians = Math.toRadians(yaw);
        double sin = Math.sin(radians), cos = Math.cos(radians);
        // Rotates local x and z by yaw and returns x, y, z and the summed yaw; yaw 90 turns local
        // (0, 0, 1) into an offset of (-1, 0, 0).
        return new double[]{
            x + local.x * cos - local.z * sin,
            y + local.y,
            z + local.z * cos + local.x * sin,
            yaw + local.yaw
        };
    }

    public static boolean behindCamera(AABB box, Vec3 camera, Vec3 look) {
        for (double x : new double[]{box.minX, box.maxX}) {
            for (double y : new double[]{box.minY, box.maxY}) {
                for (double z : new double[]{box.minZ, box.maxZ}) {
                    // Any corner whose offset projects above -1 along look counts as visible, so
                    // all eight corners must lie past that margin behind the camera.
                    if (new Vec3(x, y, z).subtract(camera).dot(look) > -1) return false;
                }
            }
        }
        return true;
    }
}
