/*
 * Checks the two choice screens under wheel sectors 1 and 2: together actions send an invitation,
 * while the back hug prank starts a scene straight away, and only when Bob faces away from Alice.
 * start puts Bob a block ahead with the given yaw and both players on the ground. openChoice holds
 * V and releases it 100 window pixels out over the sector.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.client.ActionChoiceScreen;
import pro.lordara.lovsplayer.client.InteractionClient;
import pro.lordara.lovsplayer.client.WheelScreen;
import standin.ClientHost;

class C4ActionChoiceTest {
    @TempDir
    Path run;

    private ClientHost client;
    private ServerPlayer bob;

    /** Bob a block in front of Alice, facing the given way. */
    private void start(float bobYaw) {
        client = Hosts.client(run, "Alice");
        bob = client.serverOf(client.joinRemote("Bob"));
        var local = client.mc.player;
        // Yaw 0 faces +Z, away from Alice; 180 faces her.
        bob.moveTo(local.getX(), local.getY(), local.getZ() + 1, bobYaw, 0);
        bob.setOnGround(true);
        client.serverPlayer.setOnGround(true);
        client.tick();
    }

    /** Holds V and releases it over wheel sector 1 (together) or 2 (pranks). */
    private void openChoice(int sector) {
        client.key(InputConstants.KEY_V, true);
        client.tick();
        // The wheel's 72-degree layout: sector 1 is at -18 degrees, sector 2 at 54.
        double angle = -Math.PI / 2 + sector * Math.PI * 2 / 5;
        client.moveMouse(client.mc.getWindow().getScreenWidth() / 2.0 + Math.cos(angle) * 100,
                client.mc.getWindow().getScreenHeight() / 2.0 + Math.sin(angle) * 100);
        client.key(InputConstants.KEY_V, false);
        client.tick();
        assertInstanceOf(ActionChoiceScreen.class, client.mc.screen);
    }

    private boolean active(String message) {
        return client.mc.screen.children().stream().filter(w -> w.getMessage().getString().equals(message))
                .findFirst().orElseThrow().active;
    }

    @Test
    void togetherRequestsAndPrankFromBehind() {
        start(0F);
        openChoice(1);
        Hosts.click(client, "lovsplayer.action.6");
        assertNull(client.mc.screen);
        var invite = Clip.JSON.fromJson(Hosts.updates(client.host, bob, "invite").get(0).json(), InteractionServer.Invitation.class);
        assertEquals(6, invite.invite().action());
        // Bob declines it before the prank
        Hosts.command(client.host, bob, Network.DECLINE, invite.invite().id(), 0, 0);
        client.tick(20); // the server throttles a player's commands
        assertNull(InteractionClient.invitation);

        openChoice(2);
        assertTrue(active("lovsplayer.prank.back_hug"));
        Hosts.click(client, "lovsplayer.prank.back_hug");
        assertNull(client.mc.screen);
        client.tick();
        // Still only the one earlier invite, so the prank sent none.
        assertTrue(Hosts.updates(client.host, bob, "invite").size() == 1, "a prank needs no invitation");
        assertNotNull(InteractionClient.local(), "the surprise scene started");
        // The started session carries an affection action, the surprise scene.
        assertTrue(Actions.affection(InteractionClient.local().action));
        client.stop();
    }

    @Test
    void prankOnlyFromBehindAndBackReturnsToWheel() {
        start(180F);
        openChoice(2);
        client.tick();
        // Disabled while Bob faces Alice; turning him to yaw 0 enables it after a tick.
        assertFalse(active("lovsplayer.prank.back_hug"), "Bob faces Alice");
        bob.setYRot(0F);
        client.tick();
        assertTrue(active("lovsplayer.prank.back_hug"));
        // Back returns to the wheel rather than closing the screen.
        Hosts.click(client, "lovsplayer.catalog.back");
        assertInstanceOf(WheelScreen.class, client.mc.screen);
        client.stop();
    }
}
