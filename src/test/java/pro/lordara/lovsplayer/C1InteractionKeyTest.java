package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.lordara.lovsplayer.client.BedSleepOfferScreen;
import pro.lordara.lovsplayer.client.InteractionClient;
import pro.lordara.lovsplayer.client.PlayerKeys;
import pro.lordara.lovsplayer.client.WheelScreen;
import standin.ClientHost;

class C1InteractionKeyTest {
    @TempDir
    Path run;

    /** The key down for a tick, then up for a tick. */
    private static void press(ClientHost client, int key) {
        client.key(key, true);
        client.tick();
        client.key(key, false);
        client.tick();
    }

    private static ClientHost withBobInFront(Path run) {
        ClientHost client = Hosts.client(run, "Alice");
        var local = client.mc.player;
        client.serverOf(client.joinRemote("Bob")).moveTo(local.getX(), local.getY(), local.getZ() + 1, 180, 0);
        client.tick();
        return client;
    }

    @Test
    void keyOpensWheelAndStopsSession() {
        ClientHost client = withBobInFront(run);
        var bob = client.host.players().stream().filter(p -> p != client.serverPlayer).findFirst().orElseThrow();

        client.key(InputConstants.KEY_V, true);
        client.tick();
        client.frame(0F);
        assertInstanceOf(WheelScreen.class, client.mc.screen);
        assertTrue(client.screenText().contains("Bob"), client.screenText().toString());
        client.key(InputConstants.KEY_V, false);
        client.tick();
        assertNull(client.mc.screen, "released outside the ring");

        Hosts.invite(client, bob, 4);
        client.tick();
        assertNotNull(InteractionClient.local());

        press(client, InputConstants.KEY_V);
        assertNull(InteractionClient.local());
        assertEquals(1, Hosts.updates(client.host, bob, "stop").size());
        client.stop();
    }

    @Test
    void keyRules() {
        ClientHost client = withBobInFront(run);
        var bob = client.host.players().stream().filter(p -> p != client.serverPlayer).findFirst().orElseThrow();

        // looking away, the wheel opens for nobody (under the player's own name)
        client.moveMouse(1200, 0);
        client.key(InputConstants.KEY_V, true);
        client.tick();
        client.frame(0F);
        assertInstanceOf(WheelScreen.class, client.mc.screen);
        assertTrue(client.screenText().contains("Alice"), client.screenText().toString());
        assertFalse(client.screenText().contains("Bob"));
        client.mc.setScreen(null);
        client.key(InputConstants.KEY_V, false);
        client.tick();

        // an outgoing invitation is cancelled by the key
        client.moveMouse(0, 0);
        InteractionClient.request(bob.getId(), 4);
        client.tick();
        assertNotNull(InteractionClient.invitation);
        press(client, InputConstants.KEY_V);
        assertNull(InteractionClient.invitation);
        assertNull(client.mc.screen);
        assertEquals(1, Hosts.updates(client.host, bob, "clear_invite").size());

        // a bed nearby and Bob in view (his side within the target ray, the crosshair just past him): looking at the bed offers it
        var alice = client.serverPlayer;
        Hosts.bed(alice.level(), alice.blockPosition().offset(0, 0, 2), Direction.SOUTH);
        bob.moveTo(alice.getX() + 0.35, alice.getY(), alice.getZ() + 1, 180, 0);
        client.moveMouse(0, 28 / 0.15);
        client.tapKey(InputConstants.KEY_V);
        client.tick();
        assertInstanceOf(BedSleepOfferScreen.class, client.mc.screen);
        client.stop();
    }

    @Test
    void olderBindingIsMigrated() throws Exception {
        // an older binding to mouse button 4: the wheel stays open while it is held (the mouse query) and closes on release
        Files.writeString(run.resolve("options.txt"), "key_key.aot_players.interact:key.mouse.4\n");
        ClientHost client = withBobInFront(run);
        try {
            press(client, InputConstants.KEY_V);
            assertNull(client.mc.screen);
            client.mouseButton(3, true);
            client.tick(3);
            assertInstanceOf(WheelScreen.class, client.mc.screen);
            client.mouseButton(3, false);
            client.tick();
            assertNull(client.mc.screen);
        } finally {
            // the binding is static: the other tests of this class press V
            PlayerKeys.OPEN.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_V));
            KeyMapping.resetMapping();
            client.stop();
        }

        // a binding under the new name wins over the older one
        assertNull(LegacyMigration.oldKey(List.of("key_key.aot_players.interact:key.keyboard.g",
                "key_key.lovsplayer.interact:key.keyboard.v")));
        assertEquals("key.keyboard.g:SHIFT", LegacyMigration.oldKey(List.of("key_key.aot_players.interact:key.keyboard.g:SHIFT")));
    }
}
