/*
 * Decides whether two colliding entities skip collision. That happens when either one is a downed
 * player, or when both are players in the same interaction session. The server side reads
 * DownedServer and InteractionServer. The client side reads two replaceable hooks.
 */
package pro.lordara.lovsplayer;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Suppresses collisions for downed players and for players paired in a session. */
public final class PairCollision {
    /**
     * Until these hooks are reassigned, they report no session and nobody downed, so client-side
     * suppression never happens.
     */
    public static Function<UUID, SessionState> clientSession = id -> null;
    public static Predicate<UUID> clientDowned = id -> false;

    public static boolean paired(SessionState session, UUID a, UUID b) {
        // A session whose action is 4 never pairs. Otherwise both distinct UUIDs must resolve to
        // an actor in the session.
        return session != null && session.action != 4
            && !a.equals(b) && session.actor(a) != null && session.actor(b) != null;
    }

    public static boolean suppress(Entity a, Entity b) {
        if (!(a instanceof Player) && !(b instanceof Player)) return false;
        if (a.level() != b.level()) return false;
        // On the server, the method returns early when nobody is downed and no sessions exist,
        // which skips the per-player lookups.
        if (a.level().isClientSide) {
            if ((a instanceof Player && clientDowned.test(a.getUUID()))
                || (b instanceof Player && clientDowned.test(b.getUUID())))
                return true;
        } else if (!DownedServer.any() && !InteractionServer.hasSessions()) return false;
        else if ((a instanceof Player && DownedServer.active(a.getUUID()))
            || (b instanceof Player && DownedServer.active(b.getUUID())))
            return true;
        if (!(a instanceof Player) || !(b instanceof Player) || a.level() != b.level())
            return false;
        // Only a's session is consulted, so b counts as paired only if it also has an actor in
        // that session.
        SessionState session = a.level().isClientSide
            ? clientSession.apply(a.getUUID())
            : InteractionServer.session(a.getUUID());
        return paired(session, a.getUUID(), b.getUUID());
    }

    private PairCollision() {
    }
}
