/*
 * Holds one touch that began at a world point. force compares where the viewer's look ray, at the
 * stored distance, now lands against that point, and turns the offset into a push in the model's
 * local space.
 */
package pro.lordara.lovsplayer;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

public record TouchContact(
        Vec3 point, double distance, long start, float bodyYaw, float headYaw, float headPitch) {

    public boolean inRange(Vec3 eye, long now) {
        // Active for under 2400 units of now after start, with the eye within 3 blocks of the
        // point (9 squared).
        return now - start < 2400 && eye.distanceToSqr(point) <= 9;
    }

    public Vec3 force(Vec3 eye, Vec3 look, int zone, long now) {
        if (!inRange(eye, now)) {
            return null;
        }
        var delta = eye.add(look.scale(distance)).subtract(point);
        // Returns null once the ray point has moved more than 1.2 from the contact (1.44 squared).
        if (delta.lengthSqr() > 1.44) {
            return null;
        }
        var local =
                TouchZones.localForce(delta, zone, bodyYaw, headYaw, headPitch, Map.of());
        var length = local.length();
        // Caps the length at 1.5. For example, a length of 3 is scaled by 0.5.
        return length > 1.5 ? local.scale(1.5 / length) : local;
    }
}
