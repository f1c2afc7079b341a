/*
 * Both tests drive a pair of players through an affection session on a dedicated test server.
 * Alice invites Bob to action -100, the server is ticked through the scene's phases, and style
 * proposals are sent as AFFECTION commands with an op (0 to propose, 1 to accept, 2 to reject).
 * Every check reads the newest "session" update, decoded from JSON into SessionState, so each
 * assertion sees the state after the most recent command or tick. The first test follows an
 * accepted hug through a style change and exit; the second covers refused proposals and a style
 * with no room.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import pro.lordara.lovsplayer.relationships.AffectionPlayback;
import standin.Host;

class S7AffectionTest {
    /**
     * JUnit gives each test a fresh directory, and the dedicated host is built in it, so runs
     * share no world files.
     */
    @TempDir
    Path run;
    private Host host;

    /**
     * Each test must assign host before anything can fail, because this dereferences it without a
     * null check.
     */
    @AfterEach
    void stop() {
        host.stopServer();
    }

    /**
     * Gives null until a session update has reached the player; otherwise it decodes only the
     * newest one.
     */
    private static SessionState last(Host host, ServerPlayer player) {
        List<Network.Update> sessions = Hosts.updates(host, player, "session");
        return sessions.isEmpty() ? null : Clip.JSON.fromJson(sessions.getLast().json(), SessionState.class);
    }


    @Test
    void acceptedAffectionPlaysStyleChangesAndExits() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        // Alice at z 0.5 faces yaw 0 (+Z) and Bob at z 1.5 faces yaw 180 (-Z), so they stand one
        // block apart, face to face.
        alice.moveTo(0.5, 0, 0.5, 0, 0);
        bob.moveTo(0.5, 0, 1.5, 180, 0);
        host.tick(20);

        // Alice invites Bob to a hug (action -100); Bob accepts with the invite's id.
        UUID id = Hosts.invite(host, alice, bob, -100);
        SessionState started = last(host, alice);
        // The message carries Bob's action-bar lines, so a refused invite shows its reason.
        assertNotNull(started, "session published: " + bob.actionBarMessages);
        assertEquals(-100, started.action);
        assertEquals(AffectionPlayback.Phase.ENTER, started.affection.phase);
        assertEquals(0, started.affection.style);

        // After the 70-tick entry the scene holds; Alice proposes a kiss (style 2), Bob accepts.
        host.tick(75);
        assertEquals(AffectionPlayback.Phase.HOLD, last(host, bob).affection.phase);
        // From one block apart they end up under 0.6, and Alice has physics off while the scene
        // positions her.
        assertTrue(alice.distanceTo(bob) < 0.6 && alice.noPhysics, "hugging at " + alice.distanceTo(bob));
        Hosts.command(host, alice, Network.AFFECTION, id, 2, 0);
        // A proposal only reaches the state; the style stays put until the other player accepts
        // with proposalSerial.
        AffectionPlayback proposed = last(host, bob).affection;
        assertEquals(2, proposed.proposed);
        Hosts.command(host, bob, Network.AFFECTION, id, proposed.proposalSerial, 1);
        AffectionPlayback changed = last(host, bob).affection;
        assertEquals(2, changed.style);
        // An accepted style restarts the scene in ENTER instead of keeping HOLD.
        assertEquals(AffectionPlayback.Phase.ENTER, changed.phase);

        // Op 3 starts the exit; the scene then finishes and both get stop.
        host.tick(75);
        // A STOP from Bob, the invitee, moves the shared session to EXIT; it shows in Alice's
        // state as well.
        Hosts.command(host, bob, Network.STOP, id, 0, 0);
        assertEquals(AffectionPlayback.Phase.EXIT, last(host, alice).affection.phase);
        host.tick(110);
        // Exactly one stop update proves the scene ended once; afterwards the session is removed
        // and both get normal physics and gravity back.
        assertEquals(1, Hosts.updates(host, alice, "stop").size());
        assertNull(InteractionServer.session(alice.getUUID()));
        assertTrue(!alice.noPhysics && !bob.isNoGravity());
    }

    @Test
    void styleChangeRefusals() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        alice.moveTo(0.5, 0, 0.5, 0, 0);
        bob.moveTo(0.5, 0, 1.5, 180, 0);
        UUID id = Hosts.invite(host, alice, bob, -100);
        // There is no settling tick before the invite here; 75 ticks is still enough to be past
        // entry into HOLD.
        host.tick(75);

        // The proposer can't accept its own proposal; a rejection clears it and keeps the style.
        Hosts.command(host, alice, Network.AFFECTION, id, 3, 0);
        int serial = last(host, bob).affection.proposalSerial;
        // Alice proposed, so her own op-1 accept is ignored: style stays 0 and proposal 3 stays
        // pending.
        Hosts.command(host, alice, Network.AFFECTION, id, serial, 1);
        assertEquals(0, last(host, bob).affection.style);
        assertEquals(3, last(host, bob).affection.proposed);
        Hosts.command(host, bob, Network.AFFECTION, id, serial, 2);
        // -1 means no pending proposal.
        assertEquals(-1, last(host, bob).affection.proposed);
        assertEquals(0, last(host, bob).affection.style);

        // An accepted style that has no room (a block at Alice's head) is refused and the hug goes on.
        host.server.overworld().setBlock(BlockPos.containing(alice.getX(), alice.getY() + 1.5, alice.getZ()),
                Blocks.STONE.defaultBlockState(), 3);
        Hosts.command(host, bob, Network.AFFECTION, id, 3, 0);
        // Roles swap, Bob proposes and Alice accepts, with the serial read from her copy of the
        // state.
        Hosts.command(host, alice, Network.AFFECTION, id, last(host, alice).affection.proposalSerial, 1);
        AffectionPlayback kept = last(host, bob).affection;
        assertEquals(0, kept.style);
        assertEquals(-1, kept.proposed);
        // The refusal clears the proposal, keeps style 0 and HOLD, and tells Alice with the
        // no_space key.
        assertEquals(AffectionPlayback.Phase.HOLD, kept.phase);
        assertTrue(alice.actionBarMessages.toString().contains("lovsplayer.no_space"), alice.actionBarMessages.toString());
    }
}
