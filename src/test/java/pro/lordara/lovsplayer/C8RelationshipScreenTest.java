package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;


import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.lordara.lovsplayer.client.AnimationScreen;
import pro.lordara.lovsplayer.client.RelationshipClient;
import pro.lordara.lovsplayer.client.RelationshipScreen;
import pro.lordara.lovsplayer.client.WheelScreen;
import standin.ClientHost;

class C8RelationshipScreenTest {
    @TempDir
    Path run;

    static java.util.List<String> shown(ClientHost client) {
        client.frame(0);
        return client.screenText();
    }

    @Test
    void statusProposeCancelDeclineAcceptMemoriesLeave() {
        ClientHost client = Hosts.client(run, "Alice");
        RemotePlayer bobClient = client.joinRemote("Bob");
        ServerPlayer alice = client.serverPlayer, bob = client.serverOf(bobClient);
        bob.moveTo(alice.getX(), alice.getY(), alice.getZ() + 1, 180, 0);
        client.tick();

        // opening asks for the status (action 0): single, with a propose row for the target
        client.mc.setScreen(new RelationshipScreen(null, bobClient.getId()));
        client.tick();
        assertTrue(shown(client).contains("lovsplayer.relation.single"));

        // propose (action 1), then cancel (action 3) while waiting
        Hosts.click(client, "lovsplayer.relation.propose");
        client.tick();
        assertNotNull(RelationshipClient.state.invite());
        Hosts.click(client, "lovsplayer.cancel");
        client.tick();
        assertNull(RelationshipClient.state.invite());
        assertTrue(shown(client).contains("lovsplayer.relation.single"));
        client.mc.setScreen(null);

        // Bob proposes: the screen opens by itself with accept and decline; decline (action 3)
        Hosts.command(client.host, bob, Network.RELATION, alice.getId(), 1);
        client.tick();
        assertInstanceOf(RelationshipScreen.class, client.mc.screen);
        Hosts.click(client, "lovsplayer.decline");
        client.tick();
        assertNull(RelationshipClient.state.invite());
        assertFalse(RelationshipClient.paired());

        // Bob proposes again after his cooldown; accept (action 2) pairs them and shows the overview
        client.tick(200);
        Hosts.command(client.host, bob, Network.RELATION, alice.getId(), 1);
        client.tick();
        Hosts.click(client, "lovsplayer.accept");
        client.tick();
        assertTrue(RelationshipClient.paired());
        assertTrue(shown(client).contains("lovsplayer.relation.partner Bob"));

        // spend time together opens the wheel for Bob; it stays open and a click on the top sector acts
        Hosts.click(client, "lovsplayer.relation.spend_time");
        client.tick(3);
        assertInstanceOf(WheelScreen.class, client.mc.screen);
        client.moveMouse(client.mc.getWindow().getGuiScaledWidth(), client.mc.getWindow().getGuiScaledHeight() - 100);
        client.mouseButton(0, true);
        client.mouseButton(0, false);
        assertInstanceOf(AnimationScreen.class, client.mc.screen);
        client.mc.setScreen(null);

        // a finished touch becomes a memory; the memories tab lists it
        Hosts.invite(client, bob, 4);
        client.tick(110);
        client.tapKey(InputConstants.KEY_V);
        client.tick(2);
        client.mc.setScreen(new RelationshipScreen(null, bobClient.getId()));
        client.tick();
        Hosts.click(client, "lovsplayer.relation.memories 1");
        assertTrue(shown(client).contains("lovsplayer.relation.moment.touch"), shown(client).toString());

        // leave (action 4) after the confirmation
        Hosts.click(client, "lovsplayer.relation.leave");
        assertTrue(shown(client).contains("lovsplayer.relation.break_hint"));
        Hosts.click(client, "lovsplayer.relation.break_confirm");
        client.tick();
        assertFalse(RelationshipClient.paired());
        assertTrue(shown(client).contains("lovsplayer.relation.single"));
    }
}
