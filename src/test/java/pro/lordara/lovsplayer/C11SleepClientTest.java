package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.client.BedSleepOfferScreen;
import pro.lordara.lovsplayer.client.InteractionClient;
import pro.lordara.lovsplayer.client.SleepTogetherScreen;
import pro.lordara.lovsplayer.sleep.SleepPlayback;
import standin.ClientHost;

class C11SleepClientTest {
    @TempDir
    Path run;

    @Test
    void offerSleepInputsStylesWake() {
        ClientHost client = Hosts.client(run, "Alice");
        RemotePlayer bobClient = client.joinRemote("Bob");
        ServerPlayer alice = client.serverPlayer, bob = client.serverOf(bobClient);
        BlockPos foot = alice.blockPosition().offset(2, 0, 0);
        Hosts.bed(alice.level(), foot, Direction.EAST);
        alice.serverLevel().setDayTime(18000);
        bob.moveTo(alice.getX(), alice.getY(), alice.getZ() + 8, 180, 0);
        client.tick();

        // the interaction key next to a free bed, looking at nobody: the offer screen; Bob is too far at first
        client.moveMouse(client.mc.mouseHandler.xpos + 90 / 0.15, client.mc.mouseHandler.ypos);
        client.tapKey(InputConstants.KEY_V);
        client.tick();
        assertInstanceOf(BedSleepOfferScreen.class, client.mc.screen);
        client.frame(0);
        assertTrue(client.screenText().contains("lovsplayer.sleep.offer_empty"));
        bob.moveTo(alice.getX(), alice.getY(), alice.getZ() + 1, 180, 0);
        client.tick();
        client.frame(0);
        assertFalse(client.screenText().contains("lovsplayer.sleep.offer_empty"));
        Hosts.click(client, "Bob"); // SleepOffer
        assertNull(client.mc.screen);
        var offered = Clip.JSON.fromJson(Hosts.updates(client.host, bob, "invite").getLast().json(), InteractionServer.Invitation.class);
        assertTrue(offered.incoming() && Actions.sleep(offered.invite().action()));
        client.host.sendCommand(bob, new Network.Command(Network.ACCEPT, offered.invite().id(), 0, 0, 0, 0));
        client.tick();
        assertInstanceOf(SleepTogetherScreen.class, client.mc.screen);
        while (InteractionClient.local().sleep.phase == SleepPlayback.Phase.ENTER) client.tick();
        SessionState s = InteractionClient.local();
        int width = client.mc.screen.width, height = client.mc.screen.height;

        // the style prompt proposes the next style (op 15); Bob accepts it
        client.moveMouse(width, (height - 43) * 2);
        client.mouseButton(0, true);
        client.mouseButton(0, false);
        client.tick();
        assertEquals(1, InteractionClient.local().sleep.proposed);
        client.frame(0);
        assertTrue(client.screenText().stream().anyMatch(t -> t.startsWith("lovsplayer.sleep.style_wait")), client.screenText().toString());
        client.host.sendCommand(bob, new Network.Command(Network.SLEEP_STYLE, s.id, InteractionClient.local().sleep.proposalSerial, 1, 0, 0));
        client.tick();
        assertEquals(1, InteractionClient.local().sleep.style);

        // holding the sleep panel sends op 12 with the sleep bit; with Bob holding too, both fall asleep
        var bar = SleepTogetherScreen.layout(width);
        client.moveMouse((bar.left(0) + 5) * 2, (bar.y() + 5) * 2);
        client.mouseButton(0, true);
        for (int i = 0; i < 90 && InteractionClient.local().sleep.phase == SleepPlayback.Phase.REST; i++) {
            if (i % 4 == 0) client.host.sendCommand(bob, new Network.Command(Network.SLEEP_INPUT, s.id, 0, 2, 0, 0));
            client.tick();
        }
        client.mouseButton(0, false);
        assertEquals(SleepPlayback.Phase.SLEEP, InteractionClient.local().sleep.phase);

        // morning wakes them: kisses, hearts over Bob, heartbeats
        client.tick(100);
        alice.serverLevel().setDayTime(24000 + 1000);
        var played = client.mc.getSoundManager().played;
        played.clear();
        boolean hearts = false;
        for (int i = 0; i < 400 && InteractionClient.local() != null; i++) {
            client.tick();
            client.frame(0.5F);
            hearts |= client.mc.font.drawnInWorld.contains("\u2665");
        }
        assertEquals(SleepPlayback.Phase.WAKE, InteractionClient.local().sleep.phase);
        assertTrue(hearts, "wake hearts");
        assertEquals(2, played.stream().filter(p -> p.getLocation().equals(LovsPlayer.id("together.kiss"))).count(), "two kisses");
        assertTrue(played.stream().anyMatch(p -> p.getLocation().equals(LovsPlayer.id("together.heartbeat"))));
    }
}
