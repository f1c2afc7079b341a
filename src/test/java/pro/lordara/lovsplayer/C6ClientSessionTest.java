package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.client.InteractionClient;
import standin.ClientHost;

class C6ClientSessionTest {
    // A custom paired scene: the initiator joins at clip tick 5, a petting pause at 10, a manual loop 20..30.
    static final String SCENE = """
            {"name":"T6 scene",
             "player":{"duration":40,"frames":[{"tick":0,"pose":{},"motion":{"x":0,"y":0,"z":0}},
                                              {"tick":40,"pose":{"head":[20]},"motion":{"x":0,"y":0,"z":0.5}}]},
             "npc":{"duration":40,"playerJoinTick":5,"sceneLoopStart":20,"sceneLoopEnd":30,
                    "petPoints":[{"tick":10}],
                    "frames":[{"tick":0,"pose":{}},{"tick":40,"pose":{"head":[10]}}]}}
            """;

    @TempDir
    Path run;

    @Test
    void sessionMirroredLockedAndDrivenByClicks() throws Exception {
        Path folder = run.resolve("mods/lovsplayer/animations/paired");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("t6.json"), SCENE);
        int action = AnimationBundle.parse(SCENE, "t6").action();

        ClientHost client = Hosts.client(run, "Alice");
        RemotePlayer bobClient = client.joinRemote("Bob");
        ServerPlayer alice = client.serverPlayer, bob = client.serverOf(bobClient);
        bob.moveTo(alice.getX(), alice.getY(), alice.getZ() + 1, 180, 0);
        client.tick();

        Hosts.invite(client, bob, action);
        client.tick();

        SessionState s = InteractionClient.local();
        assertNotNull(s, "session update mirrored");
        assertEquals(action, s.action);
        assertTrue(InteractionClient.SESSIONS.containsKey(s.id));

        // the scene waits at the join tick for the initiator; a right click joins (op 7)
        for (int i = 0; i < 80 && !InteractionClient.local().waitingForJoin; i++) client.tick();
        assertTrue(InteractionClient.local().waitingForJoin);
        assertFalse(client.mc.player.noPhysics, "not locked before joining");
        client.mouseButton(1, true);
        client.mouseButton(1, false);
        client.tick(3);
        s = InteractionClient.local();
        assertTrue(s.joinStarted, "op 7 joined");
        assertTrue(client.mc.player.noPhysics && client.mc.player.isNoGravity(), "local player locked");
        var pos = s.target(s.actor(alice.getUUID()), s.time(client.mc.level.getGameTime(), 0),
                s.joinTime(client.mc.level.getGameTime(), 0));
        assertEquals(pos.z, client.mc.player.getZ(), 1e-6, "moved along the scene");

        // the scene camera: angles from the scene's eye, not from the player's own rotation
        float heading = client.mc.player.getYRot();
        client.mc.player.setYRot(heading + 90);
        client.mc.player.yRotO = heading + 90;
        client.frame(0);
        assertEquals(0, net.minecraft.util.Mth.wrapDegrees(client.mc.gameRenderer.getMainCamera().getYRot() - heading), 30);

        // the petting pause: holding the interaction key sends op 6 until the server resumes the scene
        for (int i = 0; i < 40 && !InteractionClient.local().paused; i++) client.tick();
        assertTrue(InteractionClient.local().paused);
        client.key(InputConstants.KEY_V, true);
        for (int i = 0; i < 130 && InteractionClient.local().paused; i++) client.tick();
        client.key(InputConstants.KEY_V, false);
        assertFalse(InteractionClient.local().paused, "pet commands resumed the scene");
        assertTrue(InteractionClient.local().pauseCompleted);

        // the loop end waits for a repeat; a left click sends op 9 with the pass
        for (int i = 0; i < 60 && !InteractionClient.local().canRepeat(alice.getUUID()); i++) client.tick();
        assertTrue(InteractionClient.local().canRepeat(alice.getUUID()));
        client.mouseButton(0, true);
        client.mouseButton(0, false);
        client.tick();
        assertEquals(1, InteractionClient.local().loop.pass, "op 9 repeated the loop");

        // the pause menu (Escape) stops the session: after the leave, stop is mirrored and the lock undone
        client.tapKey(256);
        client.mc.setScreen(null);
        for (int i = 0; i < 60 && InteractionClient.local() != null; i++) client.tick();
        assertNull(InteractionClient.local(), "stop mirrored");
        assertTrue(InteractionClient.SESSIONS.isEmpty());
        assertFalse(client.mc.player.noPhysics || client.mc.player.isNoGravity(), "lock restored");
        assertFalse(Hosts.updates(client.host, alice, "stop").isEmpty());
    }
}
