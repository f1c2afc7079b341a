/*
 * Computes world positions of points on an NPC pose and a player pose, such as head, hip, feet,
 * palms and eye, by chaining bone rotations and pivot offsets as matrices, and bends poses so
 * those points meet targets. Positions start in model space, in units of 1/16 with y pointing
 * down, and are mapped into the world by mirroring x and y, scaling, rotating by the actor's yaw
 * and adding its position. Placement helpers move an ActorMotion so a point lands where wanted.
 * The solvers supportPalm, fitPalm and look overwrite arm or head angles in the given pose map.
 */
package pro.lordara.lovsplayer.sleep;

import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.PlayerRigPose;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;

public final class SleepTogetherRig {
  /**
   * Degrees-to-radians factor; BoneTransform angles are stored in degrees.
   */
  private static final float R = 0.017453292f;

  private static BoneTransform b(Map<String, BoneTransform> pose, String id) {
    // A missing bone yields a fresh zero transform that is not stored back into the map.
    return pose.getOrDefault(id, new BoneTransform());
  }

  private static Quaternionf q(BoneTransform b) {
    return new Quaternionf().rotationZYX(b.rz * R, b.ry * R, b.rx * R);
  }

  public static Vector3f head(Map<String, BoneTransform> pose, BodyData body, ActorMotion motion) {
    // The point lies 4 units above the neck pivot in the head's frame, since negative y points up
    // in model space.
    return headPoint(pose, body, motion, 0, -4 / 16f, 0);
  }

  private static Matrix4f rootFrame(Map<String, BoneTransform> pose) {
    BoneTransform root = b(pose, "root");
    return new Matrix4f()
        .translate(root.shiftX / 16f, -root.height / 16f, root.shiftZ / 16f)
        .rotate(q(root));
  }

  private static Vector3f world(Vector3f local, BodyData body, ActorMotion motion) {
    // Mirrors x and turns the downward y into height above the root, offset by 1.501, before
    // scaling by body size.
    local.set(-local.x, 1.501f - local.y, local.z).mul(body.scale);
    new Quaternionf().rotationY((180 - motion.yaw) * R).transform(local);
    return local.add(motion.x, motion.y, motion.z);
  }

  public static Vector3f hip(Map<String, BoneTransform> pose, BodyData body, ActorMotion motion) {
    // The hip is 12 units along the root's rotated down axis from the root pivot.
    return world(rootFrame(pose).transformPosition(new Vector3f(0, 12 / 16f, 0)), body, motion);
  }

  public static Vector3f foot(Map<String, BoneTransform> pose, BodyData body, ActorMotion motion, boolean right) {
    BoneTransform leg = b(pose, right ? "right_leg" : "left_leg");
    BoneTransform shin = b(pose, right ? "right_shin" : "left_shin");
    // Legs hang from pivots 1.9 units either side at hip height; the shin pivot is 6 units down
    // the leg and the foot 6 units down the shin.
    Matrix4f local = rootFrame(pose).translate(right ? -1.9f / 16f : 1.9f / 16f, 12 / 16f, 0)
        .rotate(q(leg)).translate(0, 6 / 16f, 0).rotate(q(shin));
    return world(local.transformPosition(new Vector3f(0, 6 / 16f, 0)), body, motion);
  }

  /** Places the pose at the given yaw so that its hip lands on the target point. */
  public static ActorMotion atHip(Map<String, BoneTransform> pose, BodyData body, float yaw, Vector3f standingHip) {
    ActorMotion actor = new ActorMotion(0, 0, 0, yaw, false);
    // world adds the motion position last, so the hip moves one-for-one with x, y and z;
    // evaluating at the origin and subtracting gives the exact offset in one step.
    Vector3f delta = new Vector3f(standingHip).sub(hip(pose, body, actor));
    actor.x = delta.x;
    actor.y = delta.y;
    actor.z = delta.z;
    return actor;
  }

  public static ActorMotion onFloor(Map<String, BoneTransform> pose, BodyData body, ActorMotion actor, float floor) {
    actor = actor.copy();
    // Only y changes, so the lower foot touches the floor: feet at 0.30 and 0.10 with floor 0
    // lower the actor by 0.10.
    actor.y += floor - Math.min(foot(pose, body, actor, true).y, foot(pose, body, actor, false).y);
    return actor;
  }

  public static Vector3f npcPalm(Map<String, BoneTransform> pose, BodyData body, ActorMotion motion, boolean right) {
    BoneTransform arm = b(pose, right ? "right_arm" : "left_arm");
    BoneTransform forearm = b(pose, right ? "right_forearm" : "left_forearm");
    // t blends torso width toward waist width as sleeve goes from -6 (t = 0) to 0 (t = 1), so
    // sleeve -3 gives t = 0.5; the shoulder sits 5 units out plus half of how far that width
    // exceeds 8.
    float sleeve = 4 - body.armWidthValue() * 0.5f - 6 - body.modelShape.armPivotHeight;
    float t = Math.clamp((sleeve + 6) / 6, 0, 1);
    float waist = body.modelShape.torsoWidth + (body.modelShape.waistWidth - body.modelShape.torsoWidth) * t;
    Vector3f local = rootFrame(pose).translate(0, 12 / 16f, 0).rotate(q(b(pose, "body")))
        .translate(0, -6 / 16f, 0).rotate(q(b(pose, "chest")))
        .translate((right ? -1 : 1) * (5 + (waist - 8) * 0.5f) / 16f, sleeve / 16f, 0)
        .rotate(q(arm)).translate(0, 4 / 16f, 0).rotate(q(forearm))
        .transformPosition(new Vector3f(right ? -1 / 16f : 1 / 16f, 6 / 16f, -2 / 16f));
    return world(local, body, motion);
  }

  public static void supportPalm(Map<String, BoneTransform> pose, BodyData body, ActorMotion actor, boolean right,
      Vector3f palm, float blend) {
    String upper = right ? "right_arm" : "left_arm", lower = right ? "right_forearm" : "left_forearm";
    // Both arm bones must already be in the map. The search writes into these same objects because
    // npcPalm reads them back from the pose; the copies keep the starting angles for the final
    // blend.
    BoneTransform a = pose.get(upper), f = pose.get(lower), oldA = a.copy(), oldF = f.copy();
    float[] value = {a.rx, a.ry, a.rz, f.rx};
    float[] min = {-90, -65, -85, -110};
    float[] max = {90, 65, 85, 0};
    // Coordinate descent: for each step size from coarse to fine, five passes try each angle one
    // step down and up and keep whichever lowers the squared palm distance.
    for (float step : new float[] {20, 10, 5, 2, 1, 0.5f})
      for (int pass = 0; pass < 5; pass++)
        for (int i = 0; i < value.length; i++) {
          float old = value[i], best = old;
          set(a, f, value);
          float score = npcPalm(pose, body, actor, right).distanceSquared(palm);
          for (int sign : new int[] {-1, 1}) {
            // Steps are clamped to the joint limits: an arm rx of 85 with step 20 tries 65 and 90.
            value[i] = Math.clamp(old + sign * step, min[i], max[i]);
            set(a, f, value);
            float next = npcPalm(pose, body, actor, right).distanceSquared(palm);
            if (next < score) {
              score = next;
              best = value[i];
            }
          }
          value[i] = best;
        }
    set(a, f, value);
    // blend 0 restores the starting angles and 1 keeps the solution; lerp puts new objects into
    // the map, so a and f are no longer part of the pose.
    pose.put(upper, BoneTransform.lerp(oldA, a, blend));
    pose.put(lower, BoneTransform.lerp(oldF, f, blend));
  }

  public static Vector3f headPoint(Map<String, BoneTransform> pose, BodyData body, ActorMotion motion,
      float x, float y, float z) {
    BoneTransform root = b(pose, "root"), body0 = b(pose, "body"),
        chest = b(pose, "chest"), head = b(pose, "head");
    // The chain runs from the root to the body pivot 12 units down, then 6 units up to the chest
    // and 6 more to the head; x, y, z are given in the head's frame.
    Matrix4f local = new Matrix4f()
        .translate(root.shiftX / 16f, -root.height / 16f, root.shiftZ / 16f).rotate(q(root))
        .translate(0, 12 / 16f, 0).rotate(q(body0)).translate(0, -6 / 16f, 0)
        .rotate(q(chest)).translate(0, -6 / 16f, 0).rotate(q(head));
    Vector3f point = local.transformPosition(new Vector3f(x, y, z));
    point.set(-point.x, 1.501f - point.y, point.z).mul(body.scale);
    new Quaternionf().rotationY((180 - motion.yaw) * R).transform(point);
    return point.add(motion.x, motion.y, motion.z);
  }

  /** Turns the head toward a direction given in the actor's yaw frame, within clamped limits. */
  public static void look(Map<String, BoneTransform> pose, Vector3f worldDirection) {
    // Negating x and y turns the direction into model axes, and the inverse torso rotation brings
    // it into the head's parent frame. A zero direction cannot be normalised, and the pose must
    // hold a head entry.
    Vector3f local = new Vector3f(-worldDirection.x, -worldDirection.y, worldDirection.z).normalize();
    Quaternionf parent = q(b(pose, "root")).mul(q(b(pose, "body")))
        .mul(q(b(pose, "chest")));
    parent.conjugate().transform(local);
    BoneTransform head = pose.get("head");
    head.rz = 0;
    // Pitch comes from the vertical component and yaw from the horizontal heading, clamped to ±65
    // and ±90 degrees; roll is cleared.
    head.rx = Math.clamp((float) Math.asin(local.y) / R, -65, 65);
    head.ry = Math.clamp((float) Math.atan2(-local.x, -local.z) / R, -90, 90);
  }

  public static void lookAt(Map<String, BoneTransform> pose, BodyData body, ActorMotion motion, Vector3f target) {
    // The head position depends on its own rotation, so refine the aim a few times.
    for (int i = 0; i < 6; i++) {
      Vector3f direction = new Vector3f(target).sub(head(pose, body, motion));
      // Undoes the yaw rotation that world applies, giving the direction in the actor's frame that
      // look expects.
      new Quaternionf().rotationY((motion.yaw - 180) * R).transform(direction);
      look(pose, direction);
    }
  }

  private static Matrix4f playerUpper(Map<String, BoneTransform> pose, ActorMotion motion) {
    Map<String, BoneTransform> converted = PlayerRigPose.convert(pose);
    // Same mapping as world but as a matrix at a fixed 15/16 scale: scaling before the -1.501
    // shift yields (1.501 - y) · 15/16 with x mirrored. The body chain uses the pose after
    // PlayerRigPose.convert.
    return new Matrix4f()
        .translate(motion.x, motion.y, motion.z)
        .rotateY((180 - motion.yaw) * R).scale(-15 / 16f, -15 / 16f, 15 / 16f)
        .translate(0, -1.501f, 0).mul(rootFrame(converted))
        .translate(0, 12 / 16f, 0).rotate(q(b(converted, "body")))
        .translate(0, -6 / 16f, 0).rotate(q(b(converted, "chest")));
  }

  public static Vector3f playerEye(Map<String, BoneTransform> pose, ActorMotion motion) {
    // The torso comes from the converted pose, while the head rotation is read from the pose as
    // given.
    Vector3f eye = playerUpper(pose, motion).translate(0, -6 / 16f, 0)
        .rotate(q(b(pose, "head")))
        .transformPosition(new Vector3f(0, -4 / 16f, 0));
    // Push the eye forward and up in proportion to the root pitch.
    float down = SleepTogetherAnimation.ease(-b(pose, "root").rx / 90.0);
    return eye.add((float) Math.sin(motion.yaw * R) * 0.14f * down, 0.035f * down,
        -(float) Math.cos(motion.yaw * R) * 0.14f * down);
  }

  public static Vector3f palm(Map<String, BoneTransform> pose, ActorMotion motion, boolean slim) {
    // The palm point lies 4.7 units down the forearm, moved along -x by 0.5 units for slim arms
    // and 1 unit otherwise.
    return armFrame(pose, motion, slim).transformPosition(new Vector3f(-(slim ? 0.5f : 1) / 16f, 4.7f / 16f, 0));
  }

  private static Matrix4f armFrame(Map<String, BoneTransform> pose, ActorMotion motion, boolean slim) {
    // The shoulder sits 5 units along -x and 4 units up from the chest pivot, or 3.5 up for slim
    // arms; the forearm pivot is 4 units down the upper arm.
    return playerUpper(pose, motion).translate(-5 / 16f, (slim ? -3.5f : -4) / 16f, 0)
        .rotate(q(b(pose, "right_arm")))
        .translate(0, 4 / 16f, 0).rotate(q(b(pose, "right_forearm")));
  }

  /** Searches the right arm angles so the palm reaches the target while the arm keeps clear of the eye. */
  public static void fitPalm(Map<String, BoneTransform> pose, ActorMotion motion, Vector3f target, boolean slim) {
    BoneTransform a = pose.get("right_arm"), f = pose.get("right_forearm");
    float[] value = {a.rx, a.ry, a.rz, f.rx};
    float[] start = value.clone();
    float[] min = {-120, -65, -25, -105};
    float[] max = {30, 65, 80, -15};
    // Unlike supportPalm, the start values are clamped into the limits first, while start keeps
    // the unclamped angles for the error term.
    for (int i = 0; i < value.length; i++) value[i] = Math.clamp(value[i], min[i], max[i]);
    // Same descent as supportPalm, but with a finer last step of 0.25 and scored by error instead
    // of palm distance alone.
    for (float step : new float[] {18, 9, 4.5f, 2.25f, 1, 0.5f, 0.25f})
      for (int pass = 0; pass < 5; pass++)
        for (int i = 0; i < value.length; i++) {
          float old = value[i], best = old;
          set(a, f, value);
          double score = error(pose, motion, target, slim, value, start);
          for (int sign : new int[] {-1, 1}) {
            value[i] = Math.clamp(old + sign * step, min[i], max[i]);
            set(a, f, value);
            double next = error(pose, motion, target, slim, value, start);
            if (next < score) {
              score = next;
              best = value[i];
            }
          }
          value[i] = best;
        }
    set(a, f, value);
  }

  private static double error(Map<String, BoneTransform> pose, ActorMotion motion, Vector3f target, boolean slim,
      float[] value, float[] start) {
    double cost = palm(pose, motion, slim).distanceSquared(target);
    Matrix4f frame = armFrame(pose, motion, slim);
    Vector3f eye = playerEye(pose, motion);
    for (float y : new float[] {0, 0.15f, 0.29f}) {
      // Three points down the forearm, from its pivot to near the palm, cost extra when closer
      // than 0.32 to the eye: a distance of 0.22 adds 5 · 0.1² = 0.05.
      double clearance = 0.32 - frame.transformPosition(new Vector3f(0, y, 0)).distance(eye);
      if (clearance > 0) cost += clearance * clearance * 5;
    }
    // A very weak pull toward the starting angles: 10 degrees off adds only 4e-6, so it mostly
    // breaks ties between equally good poses.
    for (int i = 0; i < 4; i++) cost += (value[i] - start[i]) * (value[i] - start[i]) * 4.0e-8;
    return cost;
  }

  private static void set(BoneTransform a, BoneTransform f, float[] value) {
    // Order of the search vector: upper arm rx, ry, rz, then forearm rx.
    a.rx = value[0];
    a.ry = value[1];
    a.rz = value[2];
    f.rx = value[3];
  }

  private SleepTogetherRig() {
  }
}
