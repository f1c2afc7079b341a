/*
 * Rotates and moves every actor of the scene so the authored placement matches where the initiator
 * and recipient actually stand. The heading difference between the authored and live
 * initiator-to-recipient vectors becomes a turn; positions are rotated about the authored midpoint
 * onto the live midpoint and yaws gain the same turn. Height shifts by the recipient's
 * live-versus-authored difference, and actors' fields are changed in place.
 */
package pro.lordara.lovsplayer.anim;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.SessionState;

/** Поворачивает и сдвигает актёров сцены под фактическое положение участников. */
public final class SceneAlignment {
    public static void align(SessionState state) {
        SessionState.Actor initiator = state.initiator();
        SessionState.Actor recipient = state.recipient();
        Vec3 sourceInitiator = state.target(initiator, 12, 12);
        Vec3 sourceRecipient = state.target(recipient, 12, 12);
        Vec3 sourceSeparation = sourceRecipient.subtract(sourceInitiator);
        Vec3 liveSeparation = recipient.from().subtract(initiator.from());
        // Under .05 blocks horizontally the direction is undefined, so nothing is moved.
        if (sourceSeparation.horizontalDistance() < .05 || liveSeparation.horizontalDistance() < .05) {
            return;
        }
        // Headings use atan2(-x, z); authored separation along +z and live along -x give 0 and 90
        // degrees, so turn is 90.
        float turn = Mth.wrapDegrees((float)Math.toDegrees(
            Math.atan2(-liveSeparation.x, liveSeparation.z) - Math.atan2(-sourceSeparation.x, sourceSeparation.z)
        ));
        Vec3 sourceCenter = sourceInitiator.lerp(sourceRecipient, .5);
        Vec3 liveCenter = initiator.from().lerp(recipient.from(), .5);
        double radians = Math.toRadians(turn);
        double sin = Math.sin(radians), cos = Math.cos(radians);
        // Only the recipient's height is compared, so the whole group shifts by one vertical
        // delta.
        double verticalDelta = recipient.fromY - sourceRecipient.y;
        for (SessionState.Actor actor : state.actors) {
            double x = actor.x - sourceCenter.x;
            double z = actor.z - sourceCenter.z;
            actor.x = liveCenter.x + x * cos - z * sin;
            actor.z = liveCenter.z + z * cos + x * sin;
            actor.y += verticalDelta;
            actor.yaw = Mth.wrapDegrees(actor.yaw + turn);
        }
    }

    private SceneAlignment() {
    }
}
