/*
 * Exercises the invitation flow on a client with its integrated server. Bob sends Alice an invite
 * for action 4, and Alice opens the invitation screen with the V key. The tests check the screen's
 * card text and countdown, and what accept, decline, the inviter's cancel, Escape and cancelling
 * an outgoing invite each send or clear. Each test must call start first, because it fills the
 * shared client and bob fields that the helpers use.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.client.InteractionClient;
import pro.lordara.lovsplayer.client.InvitationScreen;
import standin.ClientHost;

class C5InvitationTest {
    @TempDir
    Path run;

    private ClientHost client;
    private ServerPlayer bob;

    private void start() {
        client = Hosts.client(run, "Alice");
        // joinRemote gives Bob's client-side player, and serverOf maps it to his server player so
        // commands can be sent as him.
        bob = client.serverOf(client.joinRemote("Bob"));
        var local = client.mc.player;
        // Puts Bob one block ahead on z at yaw 180, facing Alice; the tick lets the client see the
        // move.
        bob.moveTo(local.getX(), local.getY(), local.getZ() + 1, 180, 0);
        client.tick();
    }

    /** Bob invites Alice to touch (action 4); returns the invite id. Commands are throttled, so time passes first. */
    private UUID bobInvites() {
        client.tick(50);
        // Op 0 with no token, targeting Alice's entity id, with action value 4.
        Hosts.command(client.host, bob, 0, client.serverPlayer.getId(), 4);
        client.tick();
        // Reads the id from the newest "invite" update recorded for Bob.
        return Hosts.lastInvite(client.host, bob);
    }

    private void pressV() {
        // Down and up fall in separate ticks, so a tick sees the key held.
        client.key(InputConstants.KEY_V, true);
        client.tick();
        client.key(InputConstants.KEY_V, false);
        client.tick();
    }

    @Test
    void cardScreenCountdownAndAccept() {
        start();
        bobInvites();
        client.frame(0F);
        assertTrue(client.screenText().contains("Bob · lovsplayer.action.4"), client.screenText().toString());
        assertTrue(client.screenText().contains("lovsplayer.invite_hint V"));

        pressV();
        assertInstanceOf(InvitationScreen.class, client.mc.screen);
        client.frame(0F);
        assertTrue(client.screenText().contains("lovsplayer.confirm_text"), client.screenText().toString());
        // At 20 ticks a second, 40 more ticks are two seconds, so the countdown goes from 20 to
        // 18.
        assertTrue(client.screenText().contains("lovsplayer.expires 20"), client.screenText().toString());
        client.tick(40);
        client.frame(0F);
        assertTrue(client.screenText().contains("lovsplayer.expires 18"), client.screenText().toString());

        // Accepting closes the screen at once; the mirrored session only appears after the next
        // tick.
        Hosts.click(client, "lovsplayer.accept");
        assertNull(client.mc.screen);
        client.tick();
        assertNotNull(InteractionClient.local());
        assertEquals(4, InteractionClient.local().action);
        assertFalse(Hosts.updates(client.host, bob, "session").isEmpty());
        client.stop();
    }

    @Test
    void declineCancelAndClearInvite() {
        start();
        UUID first = bobInvites();
        pressV();
        Hosts.click(client, "lovsplayer.decline");
        assertNull(client.mc.screen);
        assertNull(InteractionClient.invitation);
        // Declining sends Bob a clear_invite whose JSON body decodes to the declined invite's id.
        assertEquals(first.toString(), Clip.JSON.fromJson(Hosts.updates(client.host, bob, "clear_invite").get(0).json(), UUID.class).toString());

        // the inviter cancels: clear_invite closes the open screen
        UUID second = bobInvites();
        pressV();
        assertInstanceOf(InvitationScreen.class, client.mc.screen);
        // Op 3 sent by Bob with the second invite's token withdraws it.
        client.host.sendCommand(bob, new Network.Command(3, second, 0, 0, 0F, 0F));
        client.tick();
        assertNull(client.mc.screen);
        assertNull(InteractionClient.invitation);

        // Escape declines an incoming invitation
        bobInvites();
        pressV();
        // 256 is the GLFW key code for Escape.
        client.tapKey(256);
        assertNull(client.mc.screen);
        // The three clear_invite updates come from the decline, the cancel and the Escape.
        assertEquals(3, Hosts.updates(client.host, bob, "clear_invite").size());

        // an outgoing invitation's screen offers cancel (the key itself cancels it directly, see C1)
        client.tick(50);
        // Alice now invites Bob herself, after the 50 ticks that the command throttle needs.
        InteractionClient.request(bob.getId(), 4);
        client.tick();
        // The screen is opened directly, because pressing the key would cancel the invite instead.
        client.mc.setScreen(new InvitationScreen());
        client.frame(0F);
        assertTrue(client.screenText().contains("lovsplayer.waiting_text"), client.screenText().toString());
        Hosts.click(client, "lovsplayer.cancel");
        assertNull(client.mc.screen);
        // The cancel adds a fourth clear_invite and drops Alice's local session.
        assertEquals(4, Hosts.updates(client.host, bob, "clear_invite").size());
        assertNull(InteractionClient.local());
        client.stop();
    }
}
