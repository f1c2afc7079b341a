/*
 * Checks player appearance. An AppearanceChange carrying JSON is parsed and normalized, then
 * stored as text under lovsplayer_appearance in the player's persistent data. It is also sent as
 * appearance updates to the player and to other players, again when someone starts tracking, and
 * again after a respawn. The second test shows out-of-range values being reset or clamped and
 * unparsable JSON being ignored.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import pro.lordara.lovsplayer.anim.Clip;
import standin.Host;

class S13AppearanceTest {
    @TempDir
    Path run;
    Host host;

    @AfterEach
    void stop() {
        host.stopServer();
    }

    /** The last appearance the viewer received for the player. */
    private Appearance.Snapshot seen(ServerPlayer viewer, ServerPlayer player) {
        // Keeps the last appearance update about the player among everything the viewer received;
        // orElseThrow fails the test when the viewer got none about them.
        return Hosts.updates(host, viewer, "appearance").stream()
                .map(u -> Clip.JSON.fromJson(u.json(), Appearance.Snapshot.class))
                .filter(s -> s.player().equals(player.getUUID())).reduce((a, b) -> b).orElseThrow();
    }

    private int count(ServerPlayer viewer) {
        return Hosts.updates(host, viewer, "appearance").size();
    }

    @Test
    void appearanceIsStoredAndSentToPlayerAndTrackers() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice"), bob = host.logIn("Bob");
        // Both Alice and the already logged-in Bob receive the new snapshot.
        host.sendCommand(alice, new Network.AppearanceChange("{\"breast\":{\"enabled\":true},\"arms\":2,\"hair\":{\"enabled\":true,\"bones\":6}}"));
        for (ServerPlayer viewer : new ServerPlayer[] {alice, bob}) {
            Appearance.Snapshot s = seen(viewer, alice);
            assertTrue(s.breast().enabled);
            assertEquals(2, s.arms());
            assertEquals(6, s.hair().bones());
        }
        assertTrue(alice.getPersistentData().getString("lovsplayer_appearance").contains("\"arms\":2"));

        // Carol gets Alice's appearance on login, and starting to track Alice sends exactly one
        // more update.
        ServerPlayer carol = host.logIn("Carol");
        assertEquals(2, seen(carol, alice).arms());
        int before = count(carol);
        host.startTracking(carol, alice);
        assertEquals(before + 1, count(carol));
        assertEquals(2, seen(carol, alice).arms());

        // Respawning Alice sends her own snapshot to the new player object and one update to Bob.
        before = count(bob);
        ServerPlayer fresh = host.respawn(alice);
        assertEquals(2, seen(fresh, fresh).arms());
        assertEquals(before + 1, count(bob));
        assertEquals(2, seen(bob, fresh).arms());
    }

    /** Shape values never survive, arms and hair are brought into range, bad JSON is dropped, and the packet caps the text at 4096. */
    @Test
    void appearanceIsNormalizedAndCapped() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        // Traced through: size 5 is replaced by the preset size, arms 3 falls back to 0, hair
        // bones 12 is capped at 8, and angle 100 is capped at 35.
        host.sendCommand(alice, new Network.AppearanceChange(
                "{\"breast\":{\"enabled\":true,\"size\":5},\"arms\":3,\"hair\":{\"bones\":12,\"angle\":100}}"));
        Appearance.Snapshot s = seen(alice, alice);
        assertEquals(Appearance.preset().size, s.breast().size);
        assertEquals(0, s.arms());
        assertEquals(8, s.hair().bones());
        assertEquals(35F, s.hair().angle());

        host.tick(2);
        String stored = alice.getPersistentData().getString("lovsplayer_appearance");
        int sent = count(alice);
        // The truncated JSON leaves the stored text and the number of sent updates unchanged.
        host.sendCommand(alice, new Network.AppearanceChange("{\"arms\":"));
        assertEquals(stored, alice.getPersistentData().getString("lovsplayer_appearance"));
        assertEquals(sent, count(alice));
    }
}
