// Host stand-in: the hook through which the client host receives client-bound payloads of an integrated server.
package standin;

import net.minecraft.world.entity.player.Player;

/** Set Host.client to one of these; the host then hands decoded payloads for the local player to the client handlers. */
public interface ClientLink {
    /** The client's player, given to the client handler as its context player. */
    Player player();

    /** Runs work queued by a client handler (enqueueWork); by default at once. */
    default void execute(Runnable work) {
        work.run();
    }
}
