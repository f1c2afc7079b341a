/*
 * Finds a spot near a point where an entity body can be put down. Both methods try nine horizontal
 * offsets around the point and test each candidate box with a caller-supplied predicate. The world
 * is reached only through the `blocks` function and the `body_free` predicate, so the class keeps
 * no state. `ground` only accepts positions on a block top from two below to one above the point,
 * while `free` lifts the point in half-block steps until the body fits.
 */
package pro.lordara.lovsplayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CarryPlacement {
    /**
     * The order sets the preference: the exact point comes first, then the four axis neighbours,
     * then the four diagonals, each 0.9 from the point in x and z.
     */
    private static final double[][] OFFSETS = {
            {0, 0}, {0.9, 0}, {-0.9, 0}, {0, 0.9}, {0, -0.9},
            {0.9, 0.9}, {-0.9, 0.9}, {0.9, -0.9}, {-0.9, -0.9}
    };

    /** A standable block top near {@code around} where the body fits, or null if there is none. */
    public static Vec3 ground(Vec3 around, EntityDimensions body, Function<AABB, List<AABB>> blocks,
                              Predicate<AABB> body_free) {
        for (double[] offset : OFFSETS) {
            double x = around.x + offset[0];
            double z = around.z + offset[1];
            double half = body.width() / 2.0;
            // The column is as wide as the body and runs from 2.01 below to 1.01 above, so block
            // tops lying exactly at -2 or +1 still intersect it.
            AABB column = new AABB(x - half, around.y - 2.01, z - half,
                    x + half, around.y + 1.01, z + half);
            List<AABB> nearby = new ArrayList<>(blocks.apply(column));
            // The top nearest the start height wins. For example, at y=64 a top at 64 is tried
            // before one at 63 or 65.
            nearby.sort(Comparator.comparingDouble(box -> Math.abs(box.maxY - around.y)));
            for (AABB block : nearby) {
                // The query may return boxes whose top lies outside the allowed band, so the band
                // is checked again here.
                if (block.maxY < around.y - 2.0 || block.maxY > around.y + 1.0) continue;
                // Strict comparisons skip blocks that only touch the column edge, such as one
                // whose maxX equals column.minX.
                if (block.maxX <= column.minX || block.minX >= column.maxX
                        || block.maxZ <= column.minZ || block.minZ >= column.maxZ) continue;
                Vec3 at = new Vec3(x, block.maxY, z);
                if (body_free.test(body.makeBoundingBox(at))) return at;
            }
        }
        return null;
    }

    /** First nearby spot where the body fits, searching upward; null if there is none. */
    public static Vec3 free(Vec3 around, EntityDimensions body, Predicate<AABB> body_free) {
        // Every offset at one height is tried before moving up, so a lower spot beats a nearer x/z
        // one.
        for (double up : new double[]{0, 0.5, 1, 1.5, 2}) {
            for (double[] offset : OFFSETS) {
                Vec3 at = around.add(offset[0], up, offset[1]);
                if (body_free.test(body.makeBoundingBox(at))) return at;
            }
        }
        return null;
    }

    private CarryPlacement() {}
}
