/*
 * Spreads two exit positions apart, then picks a spot for each player, trying the preferred point
 * before the fallback.
 */
package pro.lordara.lovsplayer;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Assigns each player a finished placement and a deterministic fallback. */
public final class SceneExitPlacement {
    private SceneExitPlacement() {
    }

    public static List<Vec3> separate(List<Vec3> desired, double diameter, float yaw) {
        // Only the first two entries are used, and a list shorter than two throws.
        Vec3 first = desired.get(0), second = desired.get(1);
        double x = second.x - first.x, z = second.z - first.z;
        double distance = Math.hypot(x, z);
        if (distance >= diameter) return List.of(first, second);
        // When the points nearly coincide, the yaw supplies the push direction as (cos yaw, sin
        // yaw).
        if (distance < 1.0E-4D) {
            double radians = Math.toRadians(yaw);
            x = Math.cos(radians); z = Math.sin(radians);
        } else {
            x /= distance; z /= distance;
        }
        // Each point moves half the shortfall in opposite directions and keeps its Y. Example:
        // diameter 0.6 and distance 0.2 shift each point by 0.2, leaving them 0.6 apart.
        double shift = (diameter - distance) / 2D;
        return List.of(first.add(-x * shift, 0D, -z * shift),
            second.add(x * shift, 0D, z * shift));
    }

    public static Vec3 resolve(Vec3 preferred, Vec3 fallback, EntityDimensions dimensions,
        Function<AABB, List<AABB>> obstacles, Predicate<AABB> clear) {
        // Tries a ground search at preferred, then at fallback, then free at each. If every
        // attempt returns null, fallback is returned unchanged.
        Vec3 solution = CarryPlacement.ground(preferred, dimensions, obstacles, clear);
        if (solution == null) solution = CarryPlacement.ground(fallback, dimensions, obstacles, clear);
        if (solution == null) solution = CarryPlacement.free(preferred, dimensions, clear);
        if (solution == null) solution = CarryPlacement.free(fallback, dimensions, clear);
        return solution == null ? fallback : solution;
    }
}
