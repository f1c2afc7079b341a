package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.lordara.lovsplayer.anim.Clip;
import standin.Host;

class S6TogetherTest {
    @TempDir
    Path run;
    private Host host;
    private ServerPlayer alice, bob;

    @AfterEach
    void stop() {
        host.stopServer();
    }

    /** A stone floor from x -4 to 12 under y 0; Alice and Bob side by side on it, both facing +x. */
    private void pair() {
        host = Hosts.dedicated(run);
        ServerLevel level = host.server.overworld();
        for (int x = -4; x <= 12; x++)
            for (int z = -4; z <= 4; z++) level.setBlockAndUpdate(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState());
        alice = host.logIn("Alice");
        bob = host.logIn("Bob");
        alice.moveTo(0.5, 0, 0.5, -90, 0);
        bob.moveTo(0.5, 0, 1.5, -90, 0);
        // Standing on the floor, as each client reports it in its movement packets (the stand-in
        // has no client physics for remote players, so nothing else sets the on-ground flag).
        alice.setOnGround(true);
        bob.setOnGround(true);
        host.tick(20);
    }

    private UUID together(int action) {
        return Hosts.invite(host, alice, bob, action);
    }

    /** Alice walks along +x by step each tick for the given ticks. */
    private void walk(double step, int ticks) {
        for (int i = 0; i < ticks; i++) {
            alice.moveTo(alice.getX() + step, alice.getY(), alice.getZ(), -90, 0);
            host.tick();
        }
    }

    @Test
    void walkHandInHandAndCarry() {
        pair();

        // Walk (action 5): Bob keeps 0.76 to Alice's side as she walks, then stays on the floor.
        UUID id = together(5);
        assertNotNull(InteractionServer.session(bob.getUUID()), "walk started: " + bob.actionBarMessages);
        walk(0.2, 30);
        assertEquals(alice.getX(), bob.getX(), 1e-6);
        assertEquals(alice.getZ() + 0.76, bob.getZ(), 1e-6);
        assertEquals(0, bob.getY(), 1e-6);
        SessionState walking = Clip.JSON.fromJson(Hosts.updates(host, bob, "session").getLast().json(), SessionState.class);
        assertTrue(walking.pairDistance > 5, "pair distance " + walking.pairDistance);
        host.sendCommand(alice, new Network.Command(Network.STOP, id, 0, 0, 0F, 0F));
        assertNull(InteractionServer.session(bob.getUUID()));
        assertEquals("lovsplayer.finished", bob.actionBarMessages.getLast().getString());
        assertEquals(0, bob.getY(), 1e-6);

        // Carry (action 6): Bob is lifted and carried along, then put down on the floor beside Alice.
        host.tick(60);
        bob.setOnGround(true);
        id = together(6);
        assertNotNull(InteractionServer.session(bob.getUUID()), "carry started: " + bob.actionBarMessages);
        assertTrue(bob.noPhysics);
        Vec3 standing = bob.position();
        walk(0, 30);
        assertTrue(bob.position().distanceTo(standing) > 0.3, "taken up: " + bob.position());
        Vec3 offset = bob.position().subtract(alice.position());
        walk(0.15, 20);
        assertTrue(bob.position().subtract(alice.position()).distanceTo(offset) < 1e-6, "carried along");
        host.sendCommand(alice, new Network.Command(Network.STOP, id, 0, 0, 0F, 0F));
        assertNull(InteractionServer.session(bob.getUUID()));
        assertFalse(bob.noPhysics);
        assertFalse(bob.isNoGravity());
        assertEquals(0, bob.getY(), 1e-6);
        assertFalse(bob.getBoundingBox().intersects(alice.getBoundingBox()), "put down beside Alice");
        assertEquals(2, Hosts.updates(host, bob, "stop").size());
    }

    @Test
    void startNeedsGroundWalkerTakesTheTrailCarriedIsSparedAndPutDownOnTheLastSafeSpot() {
        pair();

        // Bob in mid-air (not on the ground): no space for a together action.
        bob.setOnGround(false);
        together(5);
        assertNull(InteractionServer.session(bob.getUUID()));
        assertEquals("lovsplayer.no_space", bob.actionBarMessages.getLast().getString());
        bob.setOnGround(true);

        // A wall at Bob's side: he falls in behind Alice on her trail instead of walking into it.
        host.tick(60);
        for (int x = 4; x <= 6; x++)
            for (int y = 0; y < 2; y++) host.server.overworld().setBlockAndUpdate(new BlockPos(x, y, 1), Blocks.STONE.defaultBlockState());
        UUID id = together(5);
        walk(0.2, 25);
        assertTrue(bob.getZ() < 1.0, "behind Alice at " + bob.position());
        assertTrue(bob.getX() < alice.getX() - 0.5, "behind Alice at " + bob.position());
        host.sendCommand(alice, new Network.Command(Network.STOP, id, 0, 0, 0F, 0F));

        // Carried past the floor's end: Bob is put down on the last spot with ground.
        host.tick(60);
        alice.moveTo(9.5, 0, 0.5, -90, 0);
        bob.moveTo(9.5, 0, 1.5, -90, 0);
        bob.setOnGround(true);
        id = together(6);
        assertNotNull(InteractionServer.session(bob.getUUID()), "carry started: " + bob.actionBarMessages);
        // Being carried through a wall does no harm; other damage hurts but keeps the pair.
        assertFalse(bob.hurt(bob.damageSources().inWall(), 1));
        assertTrue(bob.hurt(bob.damageSources().generic(), 1));
        assertEquals(19, bob.getHealth());
        walk(0.2, 30);
        assertNotNull(InteractionServer.session(bob.getUUID()));
        assertTrue(alice.getX() > 14.5);
        host.sendCommand(alice, new Network.Command(Network.STOP, id, 0, 0, 0F, 0F));
        assertEquals(0, bob.getY(), 1e-6);
        assertTrue(bob.getX() < 13.3, "on the floor at " + bob.position());
    }
}
