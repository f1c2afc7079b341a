/*
 * Finds which touch zone of a player model a look ray hits, and turns world-space force vectors
 * into bone-local ones. Face regions and mouth values are read from a bundled JSON file at class
 * load; a missing or unreadable file makes class initialisation fail. pick builds a chain of bone
 * matrices from the position, yaw and pose, and places boxes on each bone. It then clips the ray
 * in each box's local space and keeps the nearest hit. localForce runs the same bone chain in
 * reverse to map a vector into a zone's frame.
 */
package pro.lordara.lovsplayer;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.npc.BoneTransform;

public final class TouchZones {

    /**
     * Filled by Gson from each touchAreas entry. x and y are in head units: y is offset by -8 so
     * that 0..8 spans the head box, and x is clamped to -4..4.
     */
    public record Region(
            boolean enabled,
            float x,
            float y,
            float width,
            float height,
            int reaction) {

    }

    /**
     * Kept in the JSON entry order.
     */
    public static final List<Region> FACE;
    public static final float MOUTH_X;
    public static final float MOUTH_Y;
    public static final float MOUTH_W;

    static {
        try (var input = TouchZones.class.getResourceAsStream("/assets/lovsplayer/touch_defaults.json")) {
            var json =
                    JsonParser.parseReader(
                                    new InputStreamReader(
                                            Objects.requireNonNull(input), StandardCharsets.UTF_8))
                            .getAsJsonObject();
            FACE = new ArrayList<>();
            var gson = new Gson();
            json.getAsJsonObject("touchAreas")
                    .entrySet()
                    .forEach(entry -> FACE.add(gson.fromJson(entry.getValue(), Region.class)));
            var mouth = json.getAsJsonObject("mouth");
            MOUTH_X = mouth.get("x").getAsFloat();
            MOUTH_Y = mouth.get("y").getAsFloat();
            MOUTH_W = mouth.get("width").getAsFloat();
        } catch (IOException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    public record Hit(int zone, int side, float x, float y, Vec3 point, double distance) {
    }

    private record Part(Matrix4f matrix, AABB box, int zone, int side) {
    }

    /**
     * Copies the parent, moves to the pivot plus the pose shift (height subtracted from y), then
     * rotates Z, Y, X by degrees converted to radians. A bone missing from pose uses a default
     * BoneTransform.
     */
    private static Matrix4f bone(
            Matrix4f parent,
            Map<String, BoneTransform> pose,
            String name,
            float x,
            float y,
            float z) {
        var t = pose.getOrDefault(name, new BoneTransform());
        var rad = 0.017453292f;
        return new Matrix4f(parent)
                .translate(x + t.shiftX, y - t.height, z + t.shiftZ)
                .rotateZ(t.rz * rad)
                .rotateY(t.ry * rad)
                .rotateX(t.rx * rad);
    }

    public static Hit pick(
            Player target, Map<String, BoneTransform> pose, Vec3 eye, Vec3 direction, boolean slim) {
        return pick(
                target.position(),
                target.yBodyRot,
                TouchFacing.relative(target.getYHeadRot(), target.yBodyRot),
                target.getXRot(),
                target.isCrouching(),
                slim,
                pose,
                eye,
                direction);
    }

    public static Hit pick(
            Vec3 origin,
            float yaw,
            float headYaw,
            float headPitch,
            boolean crouching,
            boolean slim,
            Map<String, BoneTransform> pose,
            Vec3 eye,
            Vec3 direction) {
        var rad = 0.017453292f;
        // Mirrors X and Y, turns by 180 - yaw and scales by 0.9375. It lowers by 1.501, less 0.125
        // when crouching, then scales by 1/16, so the box numbers below are in sixteenths.
        var world =
                new Matrix4f()
                        .translate((float) origin.x, (float) origin.y, (float) origin.z)
                        .rotateY((180 - yaw) * rad)
                        .scale(-0.9375f, -0.9375f, 0.9375f)
                        .translate(0, -1.501f + (crouching ? 0.125f : 0), 0)
                        .scale(0.0625f);
        var root = bone(world, pose, "root", 0, 0, 0);
        var body = bone(root, pose, "body", 0, 12, 0);
        var chest = bone(body, pose, "chest", 0, -6, 0);
        var head = bone(chest, pose, "head", 0, -6, 0).rotateY(headYaw * rad).rotateX(headPitch * rad);
        var parts =
                new ArrayList<Part>();
        // Each enabled region, except reaction 11, becomes a slab just in front of the head's
        // front face (z -4.002 to -4.001), so it is hit before the whole-head box. Example: y 2,
        // height 2 gives top max(-8, -7) = -7 and bottom min(0, -5) = -5. Reaction 7 caps the
        // bottom at -5.5, and a region with no height left is dropped.
        for (var region : FACE) {
            if (region.enabled && region.reaction != 11) {
                var top = Math.max(-8, region.y - region.height / 2 - 8);
                var bottom = Math.min(0, region.y + region.height / 2 - 8);
                if (region.reaction == 7) {
                    bottom = Math.min(bottom, -7 + 1.5f);
                }
                if (bottom > top) {
                    parts.add(
                            new Part(
                                    head,
                                    new AABB(
                                            Math.max(-4, region.x - region.width / 2),
                                            top,
                                            -4.002,
                                            Math.min(4, region.x + region.width / 2),
                                            bottom,
                                            -4.001),
                                    region.reaction,
                                    region.x < 0 ? -1 : 1));
                }
            }
        }
        // The whole-head box has zone -1. A ray that hits the head outside every region therefore
        // yields null, and the head also blocks parts behind it.
        parts.add(new Part(head, new AABB(-4, -8, -4, 4, 0, 4), -1, 1));
        parts.add(new Part(head, new AABB(-4, -8.15, -4, 4, -8, 4), 7, 1));
        parts.add(new Part(body, new AABB(-4, -6, -2.05, 4, 0, 2.05), 3, 1));
        parts.add(new Part(chest, new AABB(-4, -6, -2.1, 4, 0, 2.1), 4, 1));
        // Side -1 uses the right_ bones. The arm width is 3 when slim, else 4. With width 4, side
        // -1 spans x -3..1 and side 1 spans -1..3.
        for (var side : new int[] {-1, 1}) {
            var prefix = side < 0 ? "right_" : "left_";
            var w = slim ? 3 : 4;
            var arm = bone(chest, pose, prefix + "arm", side * 5, -4, 0);
            var lo = side < 0 ? 1 - w : -1;
            var hi = side < 0 ? 1 : w - 1;
            parts.add(new Part(arm, new AABB(lo, -2, -2, hi, 1, 2), 1, side));
            parts.add(new Part(arm, new AABB(lo, 1, -2, hi, 4, 2), 2, side));
            var lower = bone(arm, pose, prefix + "forearm", 0, 4, 0);
            parts.add(new Part(lower, new AABB(lo, 0, -2, hi, 6, 2), 2, side));
            var leg = bone(root, pose, prefix + "leg", side * 1.9f, 12, 0);
            parts.add(new Part(leg, new AABB(-2, 0, -2, 2, 6, 2), 5, side));
            var shin = bone(leg, pose, prefix + "shin", 0, 6, 0);
            parts.add(new Part(shin, new AABB(-2, 0, -2, 2, 4, 2), 5, side));
            parts.add(new Part(shin, new AABB(-2, 4, -2, 2, 6, 2), 6, side));
        }
        // The ray is 3 blocks long. Each part clips it in local space through the inverse matrix,
        // and the hit is mapped back to world space to compare distances.
        var end = eye.add(direction.normalize().scale(3));
        Hit nearest = null;
        for (var part : parts) {
            var inverse = new Matrix4f(part.matrix).invert();
            var hit = part.box.clip(transform(inverse, eye), transform(inverse, end));
            if (hit.isEmpty()) {
                continue;
            }
            var at = hit.get();
            var point = transform(part.matrix, at);
            var distance = point.distanceTo(eye);
            if (nearest == null || distance < nearest.distance) {
                nearest =
                        new Hit(
                                part.zone,
                                part.zone == 4 ? (at.x < 0 ? -1 : 1) : part.side,
                                (float) at.x,
                                (float) at.y,
                                point,
                                distance);
            }
        }
        return nearest == null || nearest.zone < 0 ? null : nearest;
    }

    private static Vec3 transform(Matrix4f matrix, Vec3 p) {
        var v = matrix.transformPosition(new Vector3f((float) p.x, (float) p.y, (float) p.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Rotates the world vector by yaw and flips y and z into model axes. It then undoes the frame
     * of the root, plus body and chest, plus head, depending on zone. transformDirection ignores
     * translation, and the result is scaled by a fixed factor.
     */
    public static Vec3 localForce(
            Vec3 world,
            int zone,
            float yaw,
            float headYaw,
            float headPitch,
            Map<String, BoneTransform> pose) {
        var v = world.yRot((float) Math.toRadians(yaw));
        var local = new Vector3f((float) v.x, (float) -v.y, (float) -v.z);
        var frame = bone(new Matrix4f(), pose, "root", 0, 0, 0);
        // Zones 0, 1, 2, 4, 7, 11 and 12 go through body and chest. Zones 3, 5, 6, 8, 9 and 10 use
        // the root only.
        if (zone != 3 && (zone < 5 || zone == 7 || zone == 11 || zone == 12)) {
            frame = bone(frame, pose, "body", 0, 0, 0);
            frame = bone(frame, pose, "chest", 0, 0, 0);
        }
        if (zone == 0 || zone == 11 || zone == 12) {
            frame =
                    bone(frame, pose, "head", 0, 0, 0)
                            .rotateY((float) Math.toRadians(headYaw))
                            .rotateX((float) Math.toRadians(headPitch));
        }
        frame.invert().transformDirection(local);
        return new Vec3(local.x, local.y, local.z).scale(17.066667556762695);
    }

    private TouchZones() {
    }
}
