/*
 * Builds the SessionState for a help interaction between a helper and a downed victim. It rejects
 * non-help actions and a player paired with themself. It then places the helper at the clip's
 * scene offset rotated by the victim's yaw around the victim, as actor 0. The victim is actor 1,
 * whose second position and yaw come from the first help animation's waiting pose.
 */
package pro.lordara.lovsplayer;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.HelpAnimations;

public final class HelpScene {
    public record Player(UUID id, String name, Vec3 position, float yaw) {
    }

    public static SessionState create(int action, long tick, Player helper, Player victim) {
        if (!Clip.help(action) || helper.id.equals(victim.id)) {
            throw new IllegalArgumentException("Invalid help pair");
        }
        var state = new SessionState();
        state.action = action;
        state.clock = tick;
        state.helping = true;
        state.pauseCompleted = true;
        state.initializeScene();
        var clip = Clip.get(action, true);
        double angle = Math.toRadians(victim.yaw);
        Vec3 origin = victim.position;
        // Rotates the clip's (x, z) offset by the victim's yaw. At yaw 90 an offset of (1, y, 0)
        // becomes (0, y, 1); at yaw 0 it is unchanged.
        Vec3 helperOrigin = origin.add(
                clip.sceneOffsetX * Math.cos(angle) - clip.sceneOffsetZ * Math.sin(angle),
                clip.sceneOffsetY,
                clip.sceneOffsetZ * Math.cos(angle) + clip.sceneOffsetX * Math.sin(angle)
        );
        // The helper's current position and yaw are stored next to the scene placement.
        state.actors.add(new SessionState.Actor(helper.id, helper.name, 0,
                helperOrigin, victim.yaw + clip.sceneOffsetYaw,
                helper.position, helper.yaw));
        state.actors.add(new SessionState.Actor(victim.id, victim.name, 1, origin, victim.yaw,
                origin.add(HelpAnimations.waitingOffset(
                        HelpAnimations.first().action(), victim.yaw)),
                HelpAnimations.waitingYaw(
                        HelpAnimations.first().action(), victim.yaw)));
        return state;
    }

    private HelpScene() {
    }
}
