/*
 * Steers a follower behind a leader. `record` stores the leader's movement as evenly subdivided
 * trail points, and `target` picks either the parallel spot or the point FOLLOW_DISTANCE back
 * along the trail that passes a caller-supplied safety test. `step` limits each move toward that
 * point. `route` and `line` give a collision probe built from bounding-box samples with a single
 * step-up path.
 */
package pro.lordara.lovsplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Trail of leader positions used to steer a following player. */
public final class TogetherPath {
   /**
    * Moves shorter than SPACING are not recorded; longer ones are split into points about twice
    * SPACING apart, and LIMIT caps both the points added per call and the trail length.
    */
   private static final double SPACING = 0.1;
   private static final double FOLLOW_DISTANCE = 0.76;
   private static final int LIMIT = 512;
   private final List<Vec3> trail = new ArrayList<>();

   public TogetherPath(Vec3 start) {
      trail.add(start);
   }

   public void record(Vec3 leader) {
      Vec3 previous = trail.getLast();
      double distance = previous.distanceTo(leader);
      if (distance < SPACING) {
         return;
      }
      // A 1.0-block move gives ceil(1.0/0.2) = 5 points, 0.2 apart, the last equal to the leader.
      int steps = Math.min(LIMIT, (int) Math.ceil(distance / (SPACING * 2)));
      for (int step = 1; step <= steps; step++) {
         trail.add(previous.lerp(leader, step / (double) steps));
      }
      // Drops the oldest points so at most LIMIT remain.
      if (trail.size() > LIMIT) {
         trail.subList(0, trail.size() - LIMIT).clear();
      }
   }

   /**
    * Walks back from the leader, summing segment lengths until FOLLOW_DISTANCE is covered. If that
    * exact point fails the test, older trail points are tried, and the follower stays at `from`
    * when none passes.
    */
   public Vec3 target(Vec3 from, Vec3 leader, Vec3 parallel, BiPredicate<Vec3, Vec3> safe) {
      if (safe.test(from, parallel)) {
         return parallel;
      }
      Vec3 cursor = leader;
      double remaining = FOLLOW_DISTANCE;
      for (int index = trail.size() - 1; index >= 0; index--) {
         Vec3 point = trail.get(index);
         double segment = cursor.distanceTo(point);
         if (segment >= remaining) {
            Vec3 exact = cursor.lerp(point, remaining / segment);
            if (safe.test(from, exact)) {
               return exact;
            }
            for (int rewind = index; rewind >= 0; rewind--) {
               if (safe.test(from, trail.get(rewind))) {
                  return trail.get(rewind);
               }
            }
            return from;
         }
         remaining -= segment;
         cursor = point;
      }
      return safe.test(from, cursor) ? cursor : from;
   }

   /**
    * The step limit grows with distance from 0.18 up to 0.42: an offset of 0.5 gives a limit of
    * 0.33 and is shortened to it, while 0.2 gives 0.24 and is returned whole.
    */
   public static Vec3 step(Vec3 from, Vec3 target) {
      Vec3 offset = target.subtract(from);
      double limit = Math.min(0.42, 0.18 + offset.length() * 0.3);
      return offset.length() > limit ? offset.normalize().scale(limit) : offset;
   }

   /**
    * The leader threshold is on the squared delta, so it trips past 32 blocks; `followerError` is
    * compared as given.
    */
   public static boolean interrupted(Vec3 leaderDelta, double followerError) {
      return leaderDelta.lengthSqr() > 1024.0 || followerError > 2304.0;
   }

   /**
    * When the straight line is blocked, it tries a single step-up, but only for a rise between
    * -0.01 and `stepHeight`: lift, cross at the raised height, then settle.
    */
   public static boolean route(Vec3 from, Vec3 to, EntityDimensions dimensions,
         double stepHeight, Predicate<AABB> free) {
      if (line(from, to, dimensions, free)) {
         return true;
      }
      double rise = to.y - from.y;
      if (rise < -0.01 || rise > stepHeight + 0.001) {
         return false;
      }
      Vec3 lift = from.add(0, stepHeight, 0);
      Vec3 cornice = new Vec3(to.x, Math.max(from.y + stepHeight, to.y), to.z);
      return line(from, lift, dimensions, free)
            && line(lift, cornice, dimensions, free)
            && line(cornice, to, dimensions, free);
   }

   /**
    * Segments longer than 4 blocks are rejected. Boxes are sampled at most 0.15 apart, including
    * both ends, and each box is shrunk slightly so exact face contact is not tested as overlap.
    */
   private static boolean line(Vec3 from, Vec3 to, EntityDimensions dimensions,
         Predicate<AABB> free) {
      if (from.distanceToSqr(to) > 16) {
         return false;
      }
      int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.15));
      for (int step = 0; step <= steps; step++) {
         if (!free.test(dimensions.makeBoundingBox(from.lerp(to, step / (double) steps))
               .deflate(0.00001))) {
            return false;
         }
      }
      return true;
   }
}
