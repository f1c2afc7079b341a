/*
 * Drives the interaction wheel with the key and the mouse: holding V opens it, and releasing or
 * clicking over a sector picks what follows. The top sector opens the animation list. Sector 4
 * sends a touch invitation to the player looked at, or reports that a partner is required when
 * nobody is. The header area opens the relationship screen. Each test calls start first, since it
 * sets client and bob.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.client.AnimationScreen;
import pro.lordara.lovsplayer.client.RelationshipScreen;
import pro.lordara.lovsplayer.client.WheelScreen;
import standin.ClientHost;

class C2WheelTest {
    @TempDir
    Path run;

    private ClientHost client;
    private ServerPlayer bob;

    private void start() {
        client = Hosts.client(run, "Alice");
        bob = client.serverOf(client.joinRemote("Bob"));
        placeBob(1);
    }

    private void placeBob(double dz) {
        var local = client.mc.player;
        bob.moveTo(local.getX(), local.getY(), local.getZ() + dz, 180, 0);
        client.tick();
    }

    /** The window cursor over a wheel sector (0 at the top, clockwise), half-way out in the ring. */
    private void pointAtSector(int sector) {
        // Five sectors of 72 degrees, counted clockwise from straight up: sector 0 is at -90
        // degrees, sector 4 at 198.
        double angle = -Math.PI / 2 + sector * Math.PI * 2 / 5;
        // 50 GUI-scaled units out from the centre.
        double gx = client.mc.getWindow().getGuiScaledWidth() / 2.0 + Math.cos(angle) * 50;
        double gy = client.mc.getWindow().getGuiScaledHeight() / 2.0 + Math.sin(angle) * 50;
        // The doubling turns GUI units into window pixels at a GUI scale of 2.
        client.moveMouse(gx * 2, gy * 2);
    }

    /** Holds V (the wheel opens), moves the cursor, releases V. */
    private void holdAndRelease(Runnable cursor) {
        client.key(InputConstants.KEY_V, true);
        client.tick();
        assertInstanceOf(WheelScreen.class, client.mc.screen);
        cursor.run();
        client.key(InputConstants.KEY_V, false);
        client.tick();
    }

    @Test
    void releasingOverSectorsOpensAnimationsOrRequestsTouch() {
        start();
        holdAndRelease(() -> pointAtSector(0));
        assertInstanceOf(AnimationScreen.class, client.mc.screen);
        // Key code 256 is Escape in GLFW, which closes the animation screen.
        client.key(256, true);
        client.key(256, false);
        assertNull(client.mc.screen);
        client.tick();

        holdAndRelease(() -> pointAtSector(4));
        assertNull(client.mc.screen);
        var invites = Hosts.updates(client.host, bob, "invite");
        assertEquals(1, invites.size());
        // The invitation as Bob receives it: incoming, from Alice, for action 4.
        var invite = Clip.JSON.fromJson(invites.get(0).json(), InteractionServer.Invitation.class);
        assertEquals(4, invite.invite().action());
        assertTrue(invite.incoming());
        assertEquals("Alice", invite.fromName());
        client.stop();
    }

    @Test
    void sectorsNeedingPartnerAndHeaderButton() {
        start();
        // nobody looked at: touch says partner_required and closes
        placeBob(-1);
        holdAndRelease(() -> pointAtSector(4));
        assertNull(client.mc.screen);
        assertEquals("lovsplayer.partner_required", client.mc.player.actionBarMessages.get(0).getString());
        assertTrue(Hosts.updates(client.host, bob, "invite").isEmpty());

        // a click with the key up selects too; animations need no partner
        client.key(InputConstants.KEY_V, true);
        client.tick();
        client.key(InputConstants.KEY_V, false);
        pointAtSector(0);
        client.mouseButton(0, true);
        assertInstanceOf(AnimationScreen.class, client.mc.screen);
        client.mc.setScreen(null);
        client.tick();

        // releasing over the relationship button opens the relationship screen
        placeBob(1);
        // At the screen's horizontal centre near the top edge, where the relationship button is.
        holdAndRelease(() -> client.moveMouse(client.mc.getWindow().getScreenWidth() / 2.0, 48));
        assertInstanceOf(RelationshipScreen.class, client.mc.screen);
        client.stop();
    }
}
