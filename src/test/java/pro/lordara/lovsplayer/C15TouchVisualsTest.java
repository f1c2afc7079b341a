package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.PlayerModelPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.client.InteractionClient;
import standin.ClientHost;

class C15TouchVisualsTest {
    /** BlushRig's grid: 96 by 48 quads over each of its two regions. */
    static final int BLUSH = 96 * 48 * 4 * 2;

    @TempDir
    Path run;
    private ClientHost client;

    @AfterEach
    void close() {
        client.stop();
    }

    /** The local player invites (op 0) with this action and the other accepts (op 1). */
    static void start(ClientHost client, ServerPlayer bob, int action) {
        Hosts.invite(client, bob, action);
        client.tick();
    }

    /** The local player turns until its look ray picks this zone on bob, presses (op 4 value 1) and holds 4 ticks, a frame each. */
    static void touch(ClientHost client, ServerPlayer bob, int zone) {
        ServerPlayer alice = client.serverPlayer;
        search:
        for (float pitch = -40; pitch <= 60; pitch++)
            for (float yaw = -60; yaw <= 60; yaw++) {
                alice.setXRot(pitch);
                alice.setYRot(yaw);
                var hit = TouchZones.pick(bob, Map.of(), alice.getEyePosition(), alice.getLookAngle(), false);
                if (hit != null && hit.zone() == zone) break search;
            }
        command(client, Network.TOUCH, 1);
        for (int i = 0; i < 4; i++) {
            client.tick();
            frame(client);
        }
    }

    static void command(ClientHost client, int op, int value) {
        client.host.sendCommand(client.serverPlayer,
                new Network.Command(op, InteractionClient.local().id, 0, value, 0, 0));
    }

    static int frame(ClientHost client) {
        client.frame(0);
        return client.lastVertices;
    }

    @Test
    void touchedPlayerDrawsFaceEyesBlushAndHeartsUntilTheReactionFades() {
        client = Hosts.client(run, "Alice");
        ServerPlayer bob = Hosts.pair(client, "Bob");
        int vanilla = frame(client);
        start(client, bob, 4);
        // Bob, touched, is drawn with the rig; his face comes from the facial pose the profile enables
        int face = frame(client);
        TouchProfile.DATA.facial.enabled = false;
        int faceless = frame(client);
        TouchProfile.DATA.facial.enabled = true;
        assertTrue(face - faceless > 1000, "face mesh: " + face + " vs " + faceless);
        // with the hat layer shown, the overlay pass draws it as a second, inflated face
        client.clientOf(bob).setModelCustomisation(PlayerModelPart.HAT.getMask());
        int hat = frame(client);
        client.clientOf(bob).setModelCustomisation(0);
        assertTrue(hat - face > 1000, "hat face");

        // the cheek (op 5 mode 1 makes it reaction zone 0): cheek bulge (24 by 24 quads) and lids
        command(client, Network.MODE, 1);
        touch(client, bob, 0);
        assertTrue(frame(client) - face > 24 * 24 * 4, "cheek and lids");
        assertFalse(client.mc.font.drawnInWorld.contains("♥"));
        command(client, Network.TOUCH, 0);
        client.tick(100);
        assertEquals(face, frame(client), "the reaction faded: no eye vertices");

        // the chest: the blush eases in and the pupils glow
        touch(client, bob, 4);
        int chest = frame(client);
        assertTrue(chest - face >= BLUSH, "blush");
        TouchProfile.DATA.headDynamics.gazeEnabled = false;
        int gazeless = frame(client);
        TouchProfile.DATA.headDynamics.gazeEnabled = true;
        assertEquals(2 * 4, chest - gazeless, "pupil glow over both pupils");
        command(client, Network.TOUCH, 0);

        // the forehead: pet hearts beside the head
        touch(client, bob, 7);
        frame(client);
        assertTrue(client.mc.font.drawnInWorld.contains("♥"), "pet hearts");

        // stopped (op 3) and faded: drawn the vanilla way again, without face, blush or hearts
        command(client, Network.STOP, 0);
        client.tick(100);
        assertEquals(vanilla, frame(client));
        assertTrue(client.mc.font.drawnInWorld.isEmpty());
    }

    static final String GLOW = """
            {"name":"T8 glow",
             "player":{"duration":60,"eyeGlow":[{"tick":20,"fadeTicks":1}],"blush":[{"tick":20,"fadeTicks":1}],
                       "frames":[{"tick":0,"pose":{}},{"tick":60,"pose":{}}]},
             "npc":{"duration":60,"eyeGlow":[{"tick":20,"fadeTicks":1}],"blush":[{"tick":20,"fadeTicks":1}],
                    "frames":[{"tick":0,"pose":{}},{"tick":60,"pose":{}}]}}
            """;

    @Test
    void sceneClipEyeGlowAndBlushFromTheirKeys() throws Exception {
        Path folder = run.resolve("mods/lovsplayer/animations/paired");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("glow.json"), GLOW);
        // other names than the first test's, whose static throttles would hold these commands
        client = Hosts.client(run, "Carol");
        ServerPlayer dave = Hosts.pair(client, "Dave");
        start(client, dave, AnimationBundle.parse(GLOW, "glow").action());
        int before = 0, after = frame(client);
        for (int i = 0; i < 80 && after - before < BLUSH; i++) {
            client.tick();
            before = after;
            after = frame(client);
        }
        // Dave's head (Carol's own is hidden in first person) gets the blush grid and the glow over both pupils
        assertEquals(BLUSH + 2 * 4, after - before);
    }
}
