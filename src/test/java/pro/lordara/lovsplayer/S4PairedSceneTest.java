/*
 * Tests paired scenes, in which an accepted invite moves both players along a two-role clip. Each
 * test lays a floor, has Alice invite Bob with a paired action and ticks through tickPlaced. That
 * helper reads the live SessionState from InteractionServer and asserts that each player in the
 * scene stands on the position the state computes. The custom test loads a clip with a late join,
 * a pet pause and a manual loop. It steps through them with the JOIN, PET, REPEAT and STOP
 * commands while watching one SessionState object change.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.AnimationCategory;
import pro.lordara.lovsplayer.anim.SceneLoop;
import standin.Host;

class S4PairedSceneTest {
    /** A custom paired clip: the player joins at 10, a touch pause at 20, a manual loop 40..60. */
    private static final String CUSTOM = """
            {"name": "Test waltz",
             "player": {"sceneOffsetZ": 1, "sceneOffsetYaw": 180, "duration": 100, "frames": [
               {"tick": 0, "pose": {}, "motion": {"x": 0, "y": 0, "z": 0}},
               {"tick": 100, "pose": {"chest": [10]}, "motion": {"x": 0, "y": 0, "z": 0.5}}]},
             "npc": {"duration": 100, "playerJoinTick": 10, "sceneLoopStart": 40, "sceneLoopEnd": 60,
               "petPoints": [{"tick": 20}], "frames": [
               {"tick": 0, "pose": {}, "motion": {"x": 0, "y": 0, "z": 0}},
               {"tick": 100, "pose": {"head": [10]}, "motion": {"x": 0.5, "y": 0, "z": 0}}]}}
            """;

    @TempDir
    Path run;
    /**
     * Assigned in each test; stop() shuts the server down afterwards, which clears the mod's
     * static state.
     */
    private Host host;

    @AfterEach
    void stop() {
        host.stopServer();
    }


    /** Alice and Bob facing each other on a stone floor; Alice invites, Bob accepts. Returns the session id. */
    private UUID acceptedScene(ServerPlayer alice, ServerPlayer bob, int action) {
        ServerLevel level = host.server.overworld();
        // A 13-by-13 stone floor under y 0, from -6 to 6 on both axes, so players put down at the
        // end land at y 0.
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++) level.setBlockAndUpdate(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState());
        // Alice faces +z; Bob stands 1.5 blocks ahead of her and faces back.
        alice.moveTo(0.5, 0, 0.5, 0, 0);
        bob.moveTo(0.5, 0, 2.0, 180, 0);
        host.tick(20);
        // The helper covers both request and accept, so the session must already exist on Bob's
        // side.
        UUID id = Hosts.invite(host, alice, bob, action);
        assertNotNull(InteractionServer.session(bob.getUUID()), "started: " + bob.actionBarMessages);
        return id;
    }

    /** One tick; every player the scene moves stands on its computed target afterwards. */
    private void tickPlaced(ServerPlayer... players) {
        host.tick();
        // The first player's UUID finds the session, so at least one player must be passed; a null
        // state means the scene has ended and nothing is checked.
        SessionState state = InteractionServer.session(players[0].getUUID());
        if (state == null) return;
        long now = host.server.overworld().getGameTime();
        for (ServerPlayer player : players) {
            SessionState.Actor actor = state.actor(player.getUUID());
            // Players not yet in the scene, such as Alice before she joins, are skipped.
            if (!state.sceneActive(actor.id)) continue;
            // During a transition the third argument is the fixed 12, otherwise joinTime at the
            // current game time; the 1e-6 tolerance demands exact placement.
            Vec3 target = state.target(actor, state.elapsed, state.transition != null ? 12 : state.joinTime(now, 0));
            assertTrue(player.position().distanceTo(target) < 1e-6, player.getName().getString() + " at " + player.position() + ", target " + target);
        }
    }

    private static void assertStoppedOnFloor(Host host, ServerPlayer alice, ServerPlayer bob) {
        assertNull(InteractionServer.session(alice.getUUID()));
        // Exactly one stop update each, so the stop is not sent twice.
        assertEquals(1, Hosts.updates(host, alice, "stop").size());
        assertEquals(1, Hosts.updates(host, bob, "stop").size());
        for (ServerPlayer player : List.of(alice, bob)) {
            assertEquals(0, player.getY(), 1e-6, player.getName().getString() + " put on the floor");
            assertFalse(player.noPhysics);
            assertFalse(player.isNoGravity());
        }
        // At least 0.6 apart horizontally, so they are not put down inside each other.
        assertTrue(Math.hypot(alice.getX() - bob.getX(), alice.getZ() - bob.getZ()) >= 0.6, alice.position() + " " + bob.position());
    }

    @Test
    void builtInSceneMovesBothAlongTheClipAndPutsThemDown() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        // Takes the first PAIRED entry in catalogue order, whichever built-in that is.
        int hug = AnimationCatalog.entries().stream().filter(e -> e.category() == AnimationCategory.PAIRED)
                .findFirst().orElseThrow().action();
        acceptedScene(alice, bob, hug);
        assertFalse(Hosts.updates(host, bob, "session").isEmpty());

        // Enter transition, then the clip: both are placed every tick and their positions change.
        Vec3 aliceStart = alice.position();
        int sessions = Hosts.updates(host, bob, "session").size();
        double last = -1;
        // Outside the transition, elapsed must grow on every tick; last starts at -1, so an
        // elapsed of 0 on the first such tick passes.
        for (int i = 0; i < 60; i++) {
            tickPlaced(alice, bob);
            SessionState state = InteractionServer.session(alice.getUUID());
            if (state.transition == null) {
                assertTrue(state.elapsed > last, "elapsed advances");
                last = state.elapsed;
            }
        }
        assertTrue(alice.position().distanceTo(aliceStart) > 0.1, "Alice moved into the scene");
        // At least ten more session updates within 60 ticks, so Bob is kept informed while the
        // scene runs.
        assertTrue(Hosts.updates(host, bob, "session").size() >= sessions + 10, "session updates");

        // The clip ends by itself: leave transition, then stop.
        for (int i = 0; i < 200 && InteractionServer.session(alice.getUUID()) != null; i++) tickPlaced(alice, bob);
        assertStoppedOnFloor(host, alice, bob);
    }

    @Test
    void customSceneJoinPetRepeatAndStop() throws Exception {
        Path paired = run.resolve("mods/lovsplayer/animations/paired");
        Files.createDirectories(paired);
        // Written before the host starts, so it is loaded at startup into the paired category.
        Files.writeString(paired.resolve("waltz.json"), CUSTOM);
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        AnimationBundle waltz = AnimationCatalog.entries().stream().filter(e -> e.name().equals("Test waltz")).findFirst().orElseThrow();
        UUID id = acceptedScene(alice, bob, waltz.action());
        SessionState state = InteractionServer.session(alice.getUUID());
        // The npc role's playerJoinTick of 10 keeps Alice out of the scene at first.
        assertFalse(state.sceneActive(alice.getUUID()), "Alice waits outside until she joins");

        // The scene parks at the join tick; op 7 brings Alice in.
        for (int i = 0; i < 120 && !state.waitingForJoin; i++) tickPlaced(bob);
        // The scene holds at the join tick; the bounded loops here and below fail through the
        // following assertion instead of hanging.
        assertTrue(state.waitingForJoin);
        Vec3 waiting = bob.position();
        host.tick(5);
        // Bob stays exactly in place while the scene waits for the join.
        assertEquals(waiting, bob.position());
        // Nine blocks away, the JOIN is refused with join_near and joinStarted stays false; from
        // the start spot it is accepted.
        alice.moveTo(0.5, 0, 9.5, 180, 0);
        Hosts.command(host, alice, Network.JOIN, id, 0, 0);
        assertEquals("lovsplayer.join_near", alice.actionBarMessages.getLast().getString());
        assertFalse(state.joinStarted);
        alice.moveTo(0.5, 0, 0.5, 0, 0);
        Hosts.command(host, alice, Network.JOIN, id, 0, 0);
        assertTrue(state.joinStarted);
        // Runs on until the pet point at tick 20 pauses the scene.
        for (int i = 0; i < 120 && !state.paused; i++) tickPlaced(alice, bob);

        // Paused at the touch point: op 6 petting held for 100 ticks resumes it.
        assertTrue(state.paused, "paused at the pet point");
        // Twenty ticks without PET leave the pause in place.
        host.tick(20);
        assertTrue(state.paused, "stays paused without petting");
        int petted = 0;
        // One PET with value 1 per tick; the pause clears after exactly 100 of them, and the bound
        // of 105 only guards the loop.
        for (; petted < 105 && state.paused; petted++) {
            Hosts.command(host, alice, Network.PET, id, 0, 1);
            tickPlaced(alice, bob);
        }
        assertFalse(state.paused);
        assertEquals(100, petted);
        assertTrue(state.pauseCompleted);

        // The manual loop waits at its end; op 9 with the current pass repeats it.
        for (int i = 0; i < 120 && !state.loopHeld(); i++) tickPlaced(alice, bob);
        // At the loop end the scene holds in WAITING; REPEAT must name the current pass, so pass +
        // 1 is ignored.
        assertEquals(SceneLoop.WAITING, state.loop.phase);
        Hosts.command(host, alice, Network.REPEAT, id, 0, state.loop.pass + 1);
        assertEquals(SceneLoop.WAITING, state.loop.phase, "a repeat for another pass is refused");
        Hosts.command(host, alice, Network.REPEAT, id, 0, state.loop.pass);
        assertEquals(SceneLoop.REPEATING, state.loop.phase);
        // The repeat jumps elapsed back to the loop start 40 plus 12, which is 52.
        assertEquals(12 + 40, state.elapsed, 1e-6);
        for (int i = 0; i < 40 && !state.loopHeld(); i++) tickPlaced(alice, bob);
        // Reaching the loop end again counts one completed repeat.
        assertEquals(1, state.loop.count);

        // Op 3 leaves the scene; both are put down apart and told to stop.
        Hosts.command(host, bob, Network.STOP, id, 0, 0);
        // Bob, the invitee, may stop as well; the session first enters a leaving transition
        // instead of ending at once.
        assertTrue(state.transition.leaving);
        // Up to 60 ticks for the leaving transition to finish and the session to end.
        for (int i = 0; i < 60 && InteractionServer.session(alice.getUUID()) != null; i++) tickPlaced(alice, bob);
        assertStoppedOnFloor(host, alice, bob);
    }
}
