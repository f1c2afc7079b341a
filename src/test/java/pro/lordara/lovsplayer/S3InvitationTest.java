/*
 * Drives the invitation flow between players on a dedicated host. A REQUEST command creates a
 * pending invite that both sides receive as invite updates. The invitee's ACCEPT or DECLINE, the
 * initiator's STOP or a timeout in the tick handler resolves it. Outcomes are read from the
 * updates each player received, from action-bar messages compared as translation keys, and from
 * InteractionServer's static queries. The host is ticked between steps so an earlier request no
 * longer throttles the next.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.relationships.Relationships;
import standin.Host;

class S3InvitationTest {
    @TempDir
    Path run;
    private Host host;

    /** The mod's state is static: stopping the server clears it for the next test. */
    @AfterEach
    void stop() {
        host.stopServer();
    }


    /**
     * Decodes each invite update with the mod's Gson instance; the list grows by one for every
     * invite sent to or from that player.
     */
    private static List<InteractionServer.Invitation> invites(Host host, ServerPlayer player) {
        return Hosts.updates(host, player, "invite").stream()
                .map(u -> Clip.JSON.fromJson(u.json(), InteractionServer.Invitation.class)).toList();
    }

    private static String lastMessage(ServerPlayer player) {
        // Null when nothing was shown, else the text of the newest message, which the tests
        // compare with translation keys.
        return player.actionBarMessages.isEmpty() ? null : player.actionBarMessages.getLast().getString();
    }

    /** Alice invites Bob; returns the invite id, after checking both got it. */
    private static UUID invite(Host host, ServerPlayer alice, ServerPlayer bob, int action) {
        // Counting first keeps the check valid however many invites Bob already had.
        int before = invites(host, bob).size();
        Hosts.command(host, alice, Network.REQUEST, bob.getId(), action);
        List<InteractionServer.Invitation> got = invites(host, bob);
        // On failure the assertion prints Alice's action-bar messages, where a refusal reason
        // would appear.
        assertEquals(before + 1, got.size(), "invite sent: " + alice.actionBarMessages);
        InteractionServer.Invitation incoming = got.getLast();
        InteractionServer.Invitation outgoing = invites(host, alice).getLast();
        assertTrue(incoming.incoming());
        assertFalse(outgoing.incoming());
        // Both sides carry the same invite record; only the incoming flag differs.
        assertEquals(incoming.invite(), outgoing.invite());
        assertEquals("Alice", incoming.fromName());
        assertEquals("Bob", incoming.toName());
        return incoming.invite().id();
    }

    @Test
    void inviteIsAcceptedDeclinedCancelledOrExpires() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        // Two blocks apart on the x axis, turned toward each other by yaw -90 and 90.
        alice.moveTo(0.5, 0, 0.5, -90, 0);
        bob.moveTo(2.5, 0, 0.5, 90, 0);
        host.tick(20);

        // Accept: the reservation becomes a running touch session (action 4).
        UUID id = invite(host, alice, bob, 4);
        // Sending the invite already reserves the initiator, before any answer.
        assertTrue(InteractionServer.reserved(alice.getUUID()));
        // Accepting starts a session under the invite's id and clears the invite card on both
        // sides.
        Hosts.command(host, bob, Network.ACCEPT, id, 0, 0);
        assertEquals(1, Hosts.updates(host, alice, "clear_invite").size());
        assertEquals(1, Hosts.updates(host, bob, "clear_invite").size());
        SessionState session = InteractionServer.session(alice.getUUID());
        assertNotNull(session, "session started: " + bob.actionBarMessages);
        assertEquals(id, session.id);
        // STOP with the session id ends the running session.
        Hosts.command(host, alice, Network.STOP, id, 0, 0);
        assertNull(InteractionServer.session(alice.getUUID()));

        // Decline: both invite cards cleared, Alice told.
        host.tick(60);
        // The clear_invite counts below are cumulative over the test: 2 after the decline, 3 after
        // the cancel and 4 after the expiry.
        id = invite(host, alice, bob, 4);
        Hosts.command(host, bob, Network.DECLINE, id, 0, 0);
        assertEquals(2, Hosts.updates(host, bob, "clear_invite").size());
        assertEquals("lovsplayer.declined", lastMessage(alice));
        // Declining also frees Bob's reservation.
        assertFalse(InteractionServer.reserved(bob.getUUID()));

        // Cancel by the initiator.
        host.tick(60);
        // The initiator's STOP on a still-pending id cancels it and tells Bob.
        id = invite(host, alice, bob, 5);
        Hosts.command(host, alice, Network.STOP, id, 0, 0);
        assertEquals(3, Hosts.updates(host, bob, "clear_invite").size());
        assertEquals("lovsplayer.cancelled", lastMessage(bob));
        assertFalse(InteractionServer.reserved(alice.getUUID()));

        // Expiry: after 400 ticks the tick handler cancels it; a late accept does nothing.
        host.tick(60);
        id = invite(host, alice, bob, 4);
        // 400 ticks reach the expiry: both players get the expired key and the card is cleared.
        host.tick(400);
        assertEquals(4, Hosts.updates(host, bob, "clear_invite").size());
        assertEquals("lovsplayer.expired", lastMessage(alice));
        assertEquals("lovsplayer.expired", lastMessage(bob));
        // The stale id is ignored: no session starts and Bob is not reserved again.
        Hosts.command(host, bob, Network.ACCEPT, id, 0, 0);
        assertNull(InteractionServer.session(bob.getUUID()));
        assertFalse(InteractionServer.reserved(bob.getUUID()));
    }

    @Test
    void refusalsComeBackOnTheActionBar() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        ServerPlayer carol = host.logIn("Carol");
        alice.moveTo(0.5, 0, 0.5, -90, 0);
        bob.moveTo(2.5, 0, 0.5, 90, 0);
        carol.moveTo(0.5, 0, 2.5, 180, 0);
        host.tick(20);

        // Too far: Bob 10 blocks away.
        bob.moveTo(10.5, 0, 0.5, 90, 0);
        // Ten blocks apart, so the request is refused before any invite exists.
        Hosts.command(host, alice, Network.REQUEST, bob.getId(), 4);
        assertEquals("lovsplayer.too_far", lastMessage(alice));
        bob.moveTo(2.5, 0, 0.5, 90, 0);

        // No line of sight: a stone wall between them.
        host.tick(20);
        // A three-high stone column at x 1 stands on the line between them; this refusal reuses
        // the too_far key.
        for (int y = 0; y < 3; y++) host.server.overworld().setBlockAndUpdate(new BlockPos(1, y, 0), Blocks.STONE.defaultBlockState());
        // Cleared so the assertion sees only this request's reply.
        alice.actionBarMessages.clear();
        Hosts.command(host, alice, Network.REQUEST, bob.getId(), 4);
        assertEquals("lovsplayer.too_far", lastMessage(alice));
        for (int y = 0; y < 3; y++) host.server.overworld().removeBlock(new BlockPos(1, y, 0), false);

        // Missing animation: an id no catalogue entry has.
        host.tick(20);
        // 123456 matches no catalogue action.
        Hosts.command(host, alice, Network.REQUEST, bob.getId(), 123456);
        assertEquals("lovsplayer.catalog.missing", lastMessage(alice));

        // Throttled: a second request within 10 ticks is dropped without a word.
        host.tick(20);
        // This invite starts the throttle window, so the repeat right after produces no message
        // and leaves Bob with one invite.
        invite(host, alice, bob, 4);
        alice.actionBarMessages.clear();
        Hosts.command(host, alice, Network.REQUEST, bob.getId(), 4);
        assertTrue(alice.actionBarMessages.isEmpty());
        assertEquals(1, invites(host, bob).size());

        // Busy: Bob already has a pending invite, so Carol's is refused.
        Hosts.command(host, carol, Network.REQUEST, bob.getId(), 4);
        // Bob still holds Alice's pending invite, so Carol's request is refused and adds none.
        assertEquals("lovsplayer.busy", lastMessage(carol));
        assertEquals(1, invites(host, bob).size());

        // Exclusive relationship: Carol pairs with Alice (op 13), then may not invite Bob.
        host.tick(420);
        // The 420 ticks outlast the 400-tick expiry and free Bob. Alice's RELATION command leaves
        // a pairing invitation for Carol in the server's relationship book.
        Hosts.command(host, alice, Network.RELATION, carol.getId(), 1);
        UUID pairInvite = Relationships.get(host.server).book.invitation(carol.getUUID()).id();
        // Carol answers with that invitation's id and value 2; the exclusive refusal that follows
        // shows the pair is formed.
        Hosts.command(host, carol, Network.RELATION, pairInvite, 0, 2);
        Hosts.command(host, carol, Network.REQUEST, bob.getId(), 4);
        assertEquals("lovsplayer.relation.exclusive", lastMessage(carol));
        // Refused before sending: Bob's invite list is unchanged.
        assertEquals(1, invites(host, bob).size());
    }
}
