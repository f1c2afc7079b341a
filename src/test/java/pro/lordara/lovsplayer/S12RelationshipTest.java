/*
 * Checks player relationships through command 13 and the relationship snapshots the server sends.
 * An invite is visible to both sides, and accepting it forms a pair whose id both partners share.
 * Minutes spent paired are credited to both, a paired player is refused with relation.exclusive,
 * and the pair and its minutes survive a restart. A second test covers declining, cancelling,
 * inviting someone already paired, and leaving.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.relationships.RelationshipServer.Snapshot;
import standin.Host;

class S12RelationshipTest {
    @TempDir
    Path run;
    Host host;

    @AfterEach
    void stop() {
        host.stopServer();
    }

    /**
     * Decodes the newest relationship update sent to the player, so each call reads the state
     * after the latest change.
     */
    private Snapshot snapshot(ServerPlayer player) {
        return Clip.JSON.fromJson(Hosts.updates(host, player, "relationship").getLast().json(), Snapshot.class);
    }

    /**
     * Builds the command with the token in the id field, then the target entity id, then the
     * action; the two trailing fields are zero.
     */
    private void relation(ServerPlayer player, int action, UUID token, int target) {
        host.sendCommand(player, new Network.Command(13, token, target, action, 0, 0));
    }

    /**
     * Logs in and places the player on the x axis at y 0, all facing the same way.
     */
    private ServerPlayer at(String name, double x) {
        ServerPlayer player = host.logIn(name);
        player.moveTo(x, 0, 0, 0, 0);
        return player;
    }

    @Test
    void pairIsMadeCreditedExclusiveAndKeptAcrossRestart() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = at("Alice", 0), bob = at("Bob", 2), carol = at("Carol", -2);
        // Alice invites Bob; both snapshots then show the same invite id, and Bob answering with
        // action 2 and that id pairs them and clears the invite.
        relation(alice, 1, Network.NONE, bob.getId());
        UUID invite = snapshot(bob).invite().id();
        assertEquals(invite, snapshot(alice).invite().id());
        relation(bob, 2, invite, 0);
        Snapshot paired = snapshot(alice);
        assertEquals(bob.getUUID(), paired.partner());
        assertEquals("Bob", paired.name());
        assertEquals(paired.pair(), snapshot(bob).pair());
        assertNull(snapshot(bob).invite());

        // 1200 ticks is one minute at 20 ticks a second, and it is credited to both partners.
        host.tick(1200);
        assertEquals(1, snapshot(alice).minutes());
        assertEquals(1, snapshot(bob).minutes());

        // While Alice is paired with Bob, a command 0 from her aimed at Carol is refused with
        // relation.exclusive.
        Hosts.command(host, alice, 0, carol.getId(), 5);
        assertEquals(Component.translatable("lovsplayer.relation.exclusive"), alice.actionBarMessages.getLast());

        host.stopServer();
        host.startServer();
        // After the restart Alice's snapshot still carries the same pair id and the minute already
        // earned.
        alice = at("Alice", 0);
        assertEquals(paired.pair(), snapshot(alice).pair());
        assertEquals(1, snapshot(alice).minutes());
    }

    /** Decline and cancel drop the invite; a paired player can't be invited; leave ends the pair for both. */
    @Test
    void relationshipRules() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = at("Alice", 0), bob = at("Bob", 2), carol = at("Carol", -2);
        relation(alice, 1, Network.NONE, bob.getId());
        // Action 3 both declines Bob's received invite and, below, cancels Carol's own sent one;
        // either way the invite disappears from the snapshots.
        relation(bob, 3, snapshot(bob).invite().id(), 0);
        assertNull(snapshot(alice).invite());
        assertNull(snapshot(bob).invite());

        relation(carol, 1, Network.NONE, bob.getId());
        relation(carol, 3, snapshot(carol).invite().id(), 0);
        assertNull(snapshot(bob).invite());
        relation(bob, 1, Network.NONE, carol.getId());
        relation(carol, 2, snapshot(carol).invite().id(), 0);
        UUID pair = snapshot(bob).pair();
        assertEquals(pair, snapshot(carol).pair());

        // Alice can't invite Carol once Carol is paired with Bob; the refusal shows
        // relation.unavailable.
        host.tick(200);
        relation(alice, 1, Network.NONE, carol.getId());
        assertEquals(Component.translatable("lovsplayer.relation.unavailable"), alice.actionBarMessages.getLast());

        // Bob leaving with action 4 and the pair id sets the pair to Network.NONE for both
        // partners and tells him relation.ended.
        relation(bob, 4, pair, 0);
        assertEquals(Network.NONE, snapshot(bob).pair());
        assertEquals(Network.NONE, snapshot(carol).pair());
        assertEquals(Component.translatable("lovsplayer.relation.ended"), bob.actionBarMessages.getLast());
    }
}
