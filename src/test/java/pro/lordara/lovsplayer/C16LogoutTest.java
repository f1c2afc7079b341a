/*
 * Checks the client side of logging out. It first fills every client cache checked here: a downed
 * player, an incoming invitation, a session between two others, a changed appearance, the
 * animation library, the help favourite and the relationship state. logOut must empty them, and a
 * fresh joinLocal must refill them. A second test checks that a held touch still reports its drag
 * after rejoining a world whose game time was moved back. touchDragged pairs a new player each
 * time, so each connection uses a different partner name.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.client.AnimationLibrary;
import pro.lordara.lovsplayer.client.AppearanceClient;
import pro.lordara.lovsplayer.client.DownedClient;
import pro.lordara.lovsplayer.client.HelpFavoriteClient;
import pro.lordara.lovsplayer.client.InteractionClient;
import pro.lordara.lovsplayer.client.RelationshipClient;
import standin.ClientHost;

class C16LogoutTest {
    @TempDir
    Path run;

    @Test
    void loggingOutClearsEveryClientCache() {
        ClientHost client = Hosts.client(run, "Alice");
        var local = client.mc.player;
        // Four players side by side one and a half blocks ahead, x offsets -1.5, -0.5, 0.5 and
        // 1.5, all turned back toward Alice.
        ServerPlayer[] others = new ServerPlayer[4];
        String[] names = {"Bob", "Carol", "Dave", "Eve"};
        for (int i = 0; i < 4; i++) {
            others[i] = client.serverOf(client.joinRemote(names[i]));
            others[i].moveTo(local.getX() + i - 1.5, local.getY(), local.getZ() + 1.5, 180, 0);
        }
        ServerPlayer bob = others[0], carol = others[1], dave = others[2], eve = others[3];
        client.tick();
        // Eve is downed by Dave; Dave invites Alice; Bob and Carol are in a session; Bob changes his look
        eve.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, dave), 100);
        // Op 0 invites: Dave invites Alice with action 4, then Bob invites Carol.
        Hosts.command(client.host, dave, 0, client.serverPlayer.getId(), 4);
        Hosts.command(client.host, bob, 0, carol.getId(), 4);
        // Op 1 accepts Carol's last invitation, so Bob and Carol share a session that Alice only
        // watches.
        client.host.sendCommand(carol, new Network.Command(1, Hosts.lastInvite(client.host, carol), 0, 0, 0F, 0F));
        // Arms value 1, distinct from the 0 read back once the cache is cleared.
        client.host.sendCommand(bob, new Network.AppearanceChange(Clip.JSON.toJson(new Appearance.Settings(Appearance.defaults(), 1))));
        client.tick();
        assertNotNull(DownedClient.get(eve.getUUID()));
        assertNotNull(InteractionClient.invitation);
        assertFalse(InteractionClient.SESSIONS.isEmpty());
        assertEquals(1, AppearanceClient.arms(bob.getUUID()));
        assertTrue(AnimationLibrary.ready());
        assertTrue(HelpFavoriteClient.ready());
        assertNotNull(RelationshipClient.state);

        client.logOut();
        assertNull(InteractionClient.invitation);
        assertTrue(InteractionClient.SESSIONS.isEmpty());
        assertEquals(0, AppearanceClient.arms(bob.getUUID()));
        assertFalse(AnimationLibrary.ready());
        assertTrue(AnimationLibrary.entries().isEmpty());
        assertFalse(HelpFavoriteClient.ready());
        assertNull(RelationshipClient.state);

        // the next connection gets everything afresh; Eve, who left meanwhile, isn't shown downed
        client.host.logOut(eve);
        client.joinLocal("Alice");
        client.tick();
        assertNull(DownedClient.get(eve.getUUID()));
        assertTrue(AnimationLibrary.ready());
        // The refilled library holds every catalogue entry.
        assertEquals(AnimationCatalog.entries().size(), AnimationLibrary.entries().size());
        assertTrue(HelpFavoriteClient.ready());
        client.stop();
    }

    /** Touches the cheek of a new player a block ahead and drags for 6 ticks; whether the drag reached the session. */
    private static boolean touchDragged(ClientHost client, String other) {
        Hosts.invite(client, Hosts.pair(client, other), 4);
        client.tick();
        // Aims at the cheek and presses the left button, then turns the aim while the button stays
        // held.
        Hosts.aim(client, 10, 8);
        client.mouseButton(0, true);
        client.tick();
        Hosts.aim(client, 12, 9);
        client.tick(6);
        // Read before the release, while touching should still be set; a nonzero drag on any axis
        // counts.
        SessionState s = InteractionClient.local();
        client.mouseButton(0, false);
        return s.touching && (s.dragX != 0 || s.dragY != 0 || s.dragZ != 0);
    }

    @Test
    void touchRepeatsGoOnInAWorldWhoseClockIsBehind() {
        ClientHost client = Hosts.client(run, "Alice");
        // The clock is far ahead for the first connection and set back to 100 after logout, so the
        // second session runs at an earlier game time than the first one saw.
        client.host.server.overworld().setGameTime(1_000_000);
        assertTrue(touchDragged(client, "Bob"));
        client.logOut();
        client.host.server.overworld().setGameTime(100);
        client.joinLocal("Alice");
        client.tick();
        assertTrue(touchDragged(client, "Carol"), "op 4 repeats after the rejoin");
        client.stop();
    }
}
