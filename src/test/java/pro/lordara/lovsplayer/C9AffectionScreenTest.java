/*
 * Plays an affection scene between Alice and Bob, which opens AffectionScreen on Alice's client.
 * The test waits through the enter phase for the kiss sound and caption. In the hold phase, Alice
 * proposes a style that Bob declines, and then accepts a style Bob proposes. Escape then leads
 * through the exit phase to the end of the session. Bob's side is driven by sending
 * Network.AFFECTION commands as him.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.lordara.lovsplayer.client.AffectionScreen;
import pro.lordara.lovsplayer.client.InteractionClient;
import pro.lordara.lovsplayer.relationships.AffectionPlayback;
import pro.lordara.lovsplayer.relationships.AffectionAnimations;
import standin.ClientHost;

class C9AffectionScreenTest {
    @TempDir
    Path run;

    @Test
    void styleChoiceExitKissSoundAndCaption() {
        ClientHost client = Hosts.client(run, "Alice");
        RemotePlayer bobClient = client.joinRemote("Bob");
        ServerPlayer alice = client.serverPlayer, bob = client.serverOf(bobClient);
        // Bob stands one block ahead on z at yaw 180, facing Alice.
        bob.moveTo(alice.getX(), alice.getY(), alice.getZ() + 1, 180, 0);
        client.tick();
        Hosts.invite(client, bob, AffectionAnimations.action(2));
        client.tick();
        assertInstanceOf(AffectionScreen.class, client.mc.screen, "opened for the affection scene");

        // the kiss: its sound once the enter phase reaches the cue, and the caption over the screen
        var played = client.mc.getSoundManager().played;
        // Each pass ticks and renders at partial tick 0.5, stopping at the first played sound or
        // after 120 passes.
        for (int i = 0; i < 120 && played.isEmpty(); i++) {
            client.tick();
            client.frame(0.5F);
        }
        assertEquals(LovsPlayer.id("together.kiss"), played.getLast().getLocation());
        assertTrue(client.screenText().contains("lovsplayer.sleep.kiss"), "caption");

        // in the hold phase: the style grid; choosing hug proposes it (op 14 value 0) and waits
        while (InteractionClient.local().affection.phase != AffectionPlayback.Phase.HOLD) client.tick();
        client.frame(0);
        // Change opens the style grid, and hug is chosen from it.
        Hosts.click(client, "lovsplayer.affection.change");
        Hosts.click(client, "lovsplayer.affection.hug");
        client.tick();
        SessionState s = InteractionClient.local();
        assertEquals(0, s.affection.proposed);
        client.frame(0);
        assertTrue(client.screenText().contains("lovsplayer.waiting_text"));
        // Bob declines; then Bob proposes head pet and Alice accepts on the screen (op 14 value 1)
        client.host.sendCommand(bob, new Network.Command(Network.AFFECTION, s.id, s.affection.proposalSerial, 2, 0, 0));
        client.tick();
        assertEquals(-1, InteractionClient.local().affection.proposed);
        assertEquals(2, InteractionClient.local().affection.style);
        // Bob proposes with the session token and target 3; after Alice accepts, style becomes 3.
        client.host.sendCommand(bob, new Network.Command(Network.AFFECTION, s.id, 3, 0, 0, 0));
        client.tick();
        client.frame(0);
        assertTrue(client.screenText().contains("lovsplayer.affection.confirm"));
        Hosts.click(client, "lovsplayer.accept");
        client.tick();
        assertEquals(3, InteractionClient.local().affection.style, "style changed");

        // Escape exits: the exit phase, then the scene ends and the screen closes
        client.key(256, true); // Escape
        client.key(256, false);
        client.tick();
        assertEquals(AffectionPlayback.Phase.EXIT, InteractionClient.local().affection.phase);
        client.frame(0);
        assertTrue(client.screenText().contains("lovsplayer.sleep.getting_up"));
        // Allows up to 200 ticks for the exit phase to end and the stop to reach the client.
        for (int i = 0; i < 200 && InteractionClient.local() != null; i++) client.tick();
        assertNull(InteractionClient.local());
        assertNull(client.mc.screen);
    }
}
