/*
 * Computes hand-holding arm poses. target finds one shared point for the leader's right hand and
 * the follower's left hand, based on both arms at rest. apply solves one arm towards that point
 * with SceneTouchArm and blends the result into the base pose.
 */
package pro.lordara.lovsplayer.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.body.TouchPose;
import pro.lordara.lovsplayer.npc.BoneTransform;

/**
 * Arm pose for two players holding hands: finds a shared hand target and
 * solves each arm towards it.
 */
final class HandHoldPose {

    /**
     * The rest measurement and the solve both start from the hand-invitation pose, mirrored by the
     * side sign: +1 for left, -1 for right.
     */
    private static Map<String, BoneTransform> reference(Map<String, BoneTransform> base,
                                                        boolean left) {
        return TouchPose.handInvitation(base, 1.0F, left ? 1 : -1, true);
    }

    private record Rest(Vector3f shoulder, Vector3f palm) {}

    /**
     * Reach is measured on an empty base pose, so the result depends only on position, yaw, slim
     * flag and side; the vectors are copied out of the arm.
     */
    private static Rest rest(Vec3 position, float yaw, boolean slim, boolean left) {
        SceneTouchArm arm = new SceneTouchArm(left);
        arm.begin(reference(Map.of(), left), (float) position.x, (float) position.y,
                (float) position.z, yaw, slim);
        return new Rest(new Vector3f(arm.shoulder), new Vector3f(arm.palm));
    }

    /**
     * Midpoint of both resting palms; when both arms can reach each other it is
     * moved onto the circle where the two arm spheres intersect.
     */
    static Vector3f target(Vec3 leader, float leaderYaw, boolean leaderSlim,
                           Vec3 follower, float followerYaw, boolean followerSlim) {
        Rest a = rest(leader, leaderYaw, leaderSlim, false);
        Rest b = rest(follower, followerYaw, followerSlim, true);
        Vector3f target = new Vector3f(a.palm).lerp(b.palm, 0.5F);
        Vector3f axis = new Vector3f(b.shoulder).sub(a.shoulder);
        float distance = axis.length();
        float first = a.shoulder.distance(a.palm);
        float second = b.shoulder.distance(b.palm);
        // Falls back to the midpoint when the shoulders coincide, are out of reach of each other,
        // or one reach sphere lies inside the other.
        if (distance < 1.0E-5F || distance >= first + second
                || distance <= Math.abs(first - second)) return target;
        axis.div(distance);
        // Distance from the leader's shoulder to the plane of the intersection circle: with both
        // reaches 0.6 and shoulders 1.0 apart it is 0.5, and the circle radius is sqrt(0.36 -
        // 0.25) ≈ 0.33.
        float along = (first * first - second * second + distance * distance)
                / (2.0F * distance);
        Vector3f center = new Vector3f(a.shoulder).fma(along, axis);
        Vector3f radial = new Vector3f(target).sub(center);
        // Removes the component along the shoulder axis, leaving the midpoint's direction within
        // the circle plane. The point is then pushed onto the circle in that direction, unless the
        // midpoint lies on the axis.
        radial.fma(-radial.dot(axis), axis);
        return radial.lengthSquared() < 1.0E-8F ? target
                : center.fma((float) Math.sqrt(Math.max(0.0F, first * first - along * along))
                / radial.length(), radial);
    }

    static Map<String, BoneTransform> apply(Map<String, BoneTransform> base, Vec3 position,
                                            float yaw, boolean slim, boolean left,
                                            Vector3f target, float weight) {
        SceneTouchArm arm = new SceneTouchArm(left);
        arm.begin(reference(base, left), (float) position.x, (float) position.y,
                (float) position.z, yaw, slim);
        arm.solve(target, 180.0F, 1.0F);
        String upper = left ? "left_arm" : "right_arm";
        String lower = left ? "left_forearm" : "right_forearm";
        // Works on a copy so the base map is unchanged; only the two bones of the given arm are
        // replaced, with copies of the blended transforms.
        HashMap<String, BoneTransform> result = new HashMap<>(base);
        Map<String, BoneTransform> blended = arm.blend(
                base.getOrDefault(upper, new BoneTransform()),
                base.getOrDefault(lower, new BoneTransform()), weight);
        result.put(upper, blended.get(upper).copy());
        result.put(lower, blended.get(lower).copy());
        return result;
    }

    private HandHoldPose() {}
}
