/*
 * Checks PairCollision.suppress, which decides whether two players skip pushing each other. It
 * holds both ways for two players in the same interaction session, and for a pair where one is
 * downed. It does not hold for strangers, for someone outside the session, or after the session
 * ends. The second test asks it about the client's copies of the players, so the client must
 * decide from what the server sent.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ClientHost;
import standin.Host;

class S16PairCollisionTest {
    @TempDir
    Path run;

    /** One player invites another to an action and the other accepts, through their commands. */
    private static void startSession(Host host, ServerPlayer from, ServerPlayer to, int action) {
        // The tick after the invite exchange comes before any check reads the session.
        Hosts.invite(host, from, to, action);
        host.tick();
    }

    @Test
    void downedAndPairedPlayersDontPushEachOther() {
        Host host = Hosts.dedicated(run);
        // A 13 by 13 stone floor under y 0 gives all four players ground to stand on.
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++) host.server.overworld().setBlockAndUpdate(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState());
        ServerPlayer alice = host.logIn("Alice"), bob = host.logIn("Bob"), carol = host.logIn("Carol"), dave = host.logIn("Dave");
        // Alice and Bob stand two blocks apart facing each other, with Carol and Dave four blocks
        // south.
        alice.moveTo(0.5, 0, 0.5, -90, 0);
        bob.moveTo(2.5, 0, 0.5, 90, 0);
        carol.moveTo(0.5, 0, 4.5, 0, 0);
        dave.moveTo(2.5, 0, 4.5, 0, 0);
        host.tick(20);
        alice.setOnGround(true);
        bob.setOnGround(true);
        assertFalse(PairCollision.suppress(alice, bob), "strangers with nobody downed and no session");

        startSession(host, alice, bob, 5);
        // The action bar messages serve as the failure text if the session didn't open.
        assertNotNull(InteractionServer.session(alice.getUUID()), alice.actionBarMessages.toString());
        assertTrue(PairCollision.suppress(alice, bob));
        assertTrue(PairCollision.suppress(bob, alice));
        assertFalse(PairCollision.suppress(alice, carol), "not in the session");

        // Dave downing Carol makes suppress hold both ways between them, though they share no
        // session.
        carol.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, dave), 100);
        assertTrue(DownedServer.active(carol.getUUID()));
        assertTrue(PairCollision.suppress(dave, carol));
        assertTrue(PairCollision.suppress(carol, dave));
        assertFalse(PairCollision.suppress(dave, alice), "neither downed nor paired");

        // Stopping by session id ends the session after a tick, and suppress turns false again.
        host.sendCommand(alice, new Network.Command(Network.STOP, InteractionServer.session(alice.getUUID()).id, 0, 0, 0F, 0F));
        host.tick();
        assertNull(InteractionServer.session(alice.getUUID()));
        assertFalse(PairCollision.suppress(alice, bob), "the session has ended");
        host.stopServer();
    }

    @Test
    void theClientSkipsThePushFromWhatTheServerSent() {
        ClientHost client = Hosts.client(run, "Alice");
        client.serverPlayer.moveTo(0.5, 0, 0.5, -90, 0);
        client.serverPlayer.setOnGround(true);
        ServerPlayer bob = client.serverOf(client.joinRemote("Bob"));
        bob.moveTo(2.5, 0, 0.5, 90, 0);
        bob.setOnGround(true);
        client.tick();
        // local is the client's own player and bobCopy the client-side entity for the remote Bob;
        // suppress is asked about these, not the server players.
        var local = client.mc.player;
        var bobCopy = client.clientOf(bob);
        assertFalse(PairCollision.suppress(local, bobCopy));

        // Once Bob's session with the client's player reaches the client, the push is skipped;
        // after the stop and a client tick it is back.
        startSession(client.host, bob, client.serverPlayer, 5);
        client.tick();
        assertTrue(PairCollision.suppress(local, bobCopy));
        client.host.sendCommand(bob, new Network.Command(Network.STOP, InteractionServer.session(bob.getUUID()).id, 0, 0, 0F, 0F));
        client.tick();
        assertFalse(PairCollision.suppress(local, bobCopy));

        // Downing Bob makes the client skip the push as well.
        bob.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, client.serverPlayer), 100);
        client.tick();
        assertTrue(PairCollision.suppress(local, bobCopy));
        client.stop();
    }
}
