/*
 * Tests the back-hug prank: a PRANK command naming the target's entity id and PrankRules.BACK_HUG
 * starts a session at once, with no invite. Refusals publish no session and leave a translation
 * key on the prank player's action bar. Tests read that key through the text of the last
 * action-bar Component. Each test builds its players with pair(), which sets the host field that
 * the @AfterEach method stops.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.relationships.AffectionPlayback;
import standin.Host;

class S8SurpriseHugTest {
    /**
     * A fresh run directory per test for the dedicated host.
     */
    @TempDir
    Path run;
    private Host host;

    @AfterEach
    void stop() {
        host.stopServer();
    }

    /** Bob stands facing +Z (yaw 0); Alice one block behind him; both on the ground. */
    private ServerPlayer[] pair() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        alice.moveTo(0.5, 0, 0.5, 0, 0);
        bob.moveTo(0.5, 0, 1.5, 0, 0);
        // Both are set on the ground because a target in the air is refused with prank.grounded.
        alice.setOnGround(true);
        bob.setOnGround(true);
        host.tick(20);
        return new ServerPlayer[]{alice, bob};
    }

    /**
     * Gives "" when the action bar is empty, so a contains() check fails instead of throwing.
     */
    private static String lastMessage(ServerPlayer player) {
        List<Component> messages = player.actionBarMessages;
        return messages.isEmpty() ? "" : messages.getLast().toString();
    }

    @Test
    void backHugStartsWithoutInvitation() {
        ServerPlayer[] p = pair();
        ServerPlayer alice = p[0], bob = p[1];
        // Unlike the invite flow, the target is named by its int entity id, not its UUID.
        Hosts.command(host, alice, Network.PRANK, bob.getId(), PrankRules.BACK_HUG);
        assertTrue(Hosts.updates(host, bob, "invite").isEmpty());
        List<Network.Update> sessions = Hosts.updates(host, bob, "session");
        // On failure, the message shows Alice's last action-bar line, usually the refusal key.
        assertEquals(1, sessions.size(), lastMessage(alice));
        SessionState state = Clip.JSON.fromJson(sessions.getFirst().json(), SessionState.class);
        assertTrue(state.affection.surprise);
        assertEquals(AffectionPlayback.Phase.ENTER, state.affection.phase);
        assertNotNull(InteractionServer.session(bob.getUUID()));
        // Entry 32, hold 40 and exit 24 ticks, then the scene stops by itself.
        host.tick(100);
        assertEquals(1, Hosts.updates(host, alice, "stop").size());
        assertNull(InteractionServer.session(bob.getUUID()));
    }

    @Test
    void refusals() {
        ServerPlayer[] p = pair();
        ServerPlayer alice = p[0], bob = p[1];
        // From in front of Bob.
        bob.setYRot(180);
        Hosts.command(host, alice, Network.PRANK, bob.getId(), PrankRules.BACK_HUG);
        assertTrue(lastMessage(alice).contains("lovsplayer.prank.behind"), lastMessage(alice));
        // Each condition is undone before the next attempt, so every refusal has only one cause.
        bob.setYRot(0);
        host.tick(10);
        // Bob in the air.
        bob.setOnGround(false);
        Hosts.command(host, alice, Network.PRANK, bob.getId(), PrankRules.BACK_HUG);
        assertTrue(lastMessage(alice).contains("lovsplayer.prank.grounded"), lastMessage(alice));
        bob.setOnGround(true);
        host.tick(10);
        // Too far behind.
        alice.moveTo(0.5, 0, -1.5, 0, 0);
        Hosts.command(host, alice, Network.PRANK, bob.getId(), PrankRules.BACK_HUG);
        assertTrue(lastMessage(alice).contains("lovsplayer.too_far"), lastMessage(alice));
        alice.moveTo(0.5, 0, 0.5, 0, 0);
        host.tick(10);
        // None of the three refused attempts published a session to Bob.
        assertTrue(Hosts.updates(host, bob, "session").isEmpty());
        // A hug that ran leaves both on cooldown for 200 ticks.
        Hosts.command(host, alice, Network.PRANK, bob.getId(), PrankRules.BACK_HUG);
        host.tick(100);
        assertNull(InteractionServer.session(bob.getUUID()));
        // Both go back to the pair() layout, so only the cooldown can refuse the next attempt.
        alice.moveTo(0.5, 0, 0.5, 0, 0);
        bob.moveTo(0.5, 0, 1.5, 0, 0);
        Hosts.command(host, alice, Network.PRANK, bob.getId(), PrankRules.BACK_HUG);
        assertTrue(lastMessage(alice).contains("lovsplayer.prank.cooldown"), lastMessage(alice));
        // This is 200 ticks after the first hug was sent, and a new hug is accepted.
        host.tick(100);
        Hosts.command(host, alice, Network.PRANK, bob.getId(), PrankRules.BACK_HUG);
        assertNotNull(InteractionServer.session(bob.getUUID()), lastMessage(alice));
    }
}
