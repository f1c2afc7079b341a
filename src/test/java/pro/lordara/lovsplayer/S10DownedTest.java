/*
 * Exercises the downed state on a dedicated server. A lethal attack by another player leaves the
 * victim alive at one health in the swimming pose. A chosen help animation lets the killer open a
 * help scene that revives the victim. A scene ended early puts the victim back down, and after
 * DownedState.WINDOW ticks the victim dies. A death owed at logout or server shutdown lands on the
 * next login. Each test builds its own host in the temp folder and stores it in the shared field,
 * so the AfterEach hook can stop it.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.HelpAnimations;
import standin.Host;

class S10DownedTest {
    @TempDir
    Path run;
    /**
     * Assigned at the start of every test so that stop() shuts down that test's server.
     */
    Host host;

    @AfterEach
    void stop() {
        host.stopServer();
    }

    /** Alice (killer and helper) and Bob (victim) a block and a half apart on a stone floor. */
    private static ServerPlayer[] players(Host host) {
        // Lays a 9 by 9 stone floor, x and z from -4 to 4, one block below y 0, so both players
        // stand on solid ground at y 0.
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++) host.server.overworld().setBlockAndUpdate(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState());
        ServerPlayer alice = host.logIn("Alice"), bob = host.logIn("Bob");
        // Alice at x 1.5 with yaw 90 faces Bob at the origin, 1.5 blocks away and inside the
        // three-block help reach that downedAndHelpRules probes.
        alice.moveTo(1.5, 0, 0, 90, 0);
        bob.moveTo(0, 0, 0, 0, 0);
        return new ServerPlayer[] {alice, bob};
    }

    private static void kill(ServerPlayer victim, ServerPlayer killer) {
        // 100 damage exceeds a player's default 20 health, so without the downed hold this is a
        // plain kill. The source names the killer entity, which the tests later read back from the
        // combat tracker.
        victim.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, killer), 100);
    }

    private static boolean dead(ServerPlayer player) {
        // Both checks are needed: a downed player keeps 1 health, so only health 0 together with
        // the DYING pose marks a finished death.
        return player.getHealth() == 0 && player.getPose() == Pose.DYING;
    }

    @Test
    void killedByPlayerIsHeldDownAndHelpRevives() {
        host = Hosts.dedicated(run);
        ServerPlayer[] p = players(host);
        ServerPlayer alice = p[0], bob = p[1];
        // The lethal hit is held: Bob stays alive at exactly 1 health in the swimming pose.
        kill(bob, alice);
        assertTrue(bob.isAlive());
        assertEquals(1, bob.getHealth());
        assertEquals(Pose.SWIMMING, bob.getPose());
        // The last downed update sent to Alice decodes to a DownedState that names both the victim
        // and the killer.
        DownedState state = Clip.JSON.fromJson(Hosts.updates(host, alice, "downed").getLast().json(), DownedState.class);
        assertEquals(bob.getUUID(), state.victim());
        assertEquals(alice.getUUID(), state.killer());
        // Two ticks later further damage is refused and healing has no effect, so the victim stays
        // pinned at 1 health.
        host.tick(2);
        assertFalse(bob.hurt(new DamageSource(DamageTypes.GENERIC), 5));
        bob.heal(5);
        assertEquals(1, bob.getHealth());

        // Command 11 stores the first help animation as Alice's favourite, tagged with the current
        // catalogue generation. It must come before the help request, because help without a
        // favourite is refused.
        Hosts.command(host, alice, 11, AnimationCatalog.generation(), HelpAnimations.first().action());
        // Command 10 with Bob's entity id opens a session flagged helping that plays the favourite
        // action, and it sends exactly one downed_end update.
        Hosts.command(host, alice, 10, bob.getId(), 0);
        SessionState scene = Clip.JSON.fromJson(Hosts.updates(host, alice, "session").getLast().json(), SessionState.class);
        assertTrue(scene.helping);
        assertEquals(HelpAnimations.first().action(), scene.action);
        assertEquals(1, Hosts.updates(host, alice, "downed_end").size());
        // Ticks until Bob's help session closes, bounded at 2000 ticks, so a session that never
        // ends fails the assertions instead of hanging.
        for (int i = 0; i < 2000 && InteractionServer.session(bob.getUUID()) != null; i++) host.tick();
        assertTrue(bob.isAlive());
        assertEquals(4, bob.getHealth());
        assertEquals(Pose.STANDING, bob.getPose());
        assertEquals(Component.translatable("lovsplayer.help.recovered"), bob.actionBarMessages.getLast());
        // 400 more ticks show that no owed death fires after the revival.
        host.tick(400);
        assertTrue(bob.isAlive());
    }
    @Test
    void failedHelpPutsVictimBackDownAndTimeoutKills() {
        host = Hosts.dedicated(run);
        ServerPlayer[] p = players(host);
        ServerPlayer alice = p[0], bob = p[1];
        kill(bob, alice);
        Hosts.command(host, alice, 11, AnimationCatalog.generation(), HelpAnimations.first().action());
        Hosts.command(host, alice, 10, bob.getId(), 0);
        // The session id is needed to address the scene in the raw Command below.
        UUID scene = InteractionServer.session(bob.getUUID()).id;
        host.tick(5);
        // Counts the downed updates so far, so the check below can prove that a fresh one was sent
        // when Bob goes back down.
        int downed = Hosts.updates(host, alice, "downed").size();
        // Command 3 carrying the scene id drops the session at once; Bob returns to the swimming
        // pose and stays alive.
        host.sendCommand(alice, new Network.Command(3, scene, 0, 0, 0, 0));
        assertEquals(null, InteractionServer.session(bob.getUUID()));
        assertEquals(Pose.SWIMMING, bob.getPose());
        assertTrue(Hosts.updates(host, alice, "downed").size() > downed);
        assertTrue(bob.isAlive());
        // Waiting the full window after the failed help kills Bob, credits Alice as the last
        // combat source, and clears his downed entry.
        host.tick(DownedState.WINDOW);
        assertTrue(dead(bob));
        assertEquals(alice, bob.getCombatTracker().entries().getLast().source().getEntity());
        assertFalse(DownedServer.active(bob.getUUID()));
    }

    /** Logging out or a server stop keeps the owed death for the next login. */
    @Test
    void deathIsDeferredToTheNextLogin() {
        host = Hosts.dedicated(run);
        ServerPlayer[] p = players(host);
        ServerPlayer alice = p[0], bob = p[1];
        kill(bob, alice);
        // Bob leaves while downed, and ticking past the window while he is offline must not kill
        // him.
        host.logOut(bob);
        host.tick(DownedState.WINDOW + 20);
        // He logs back in alive, and the owed death lands on the first tick, still credited to
        // Alice.
        ServerPlayer back = host.logIn("Bob");
        assertTrue(back.isAlive());
        host.tick();
        assertTrue(dead(back));
        assertEquals(alice, back.getCombatTracker().entries().getLast().source().getEntity());

        // Carol is downed and the whole server restarts inside her window; the owed death survives
        // the restart and applies one tick after she logs in again.
        ServerPlayer carol = host.logIn("Carol");
        kill(carol, alice);
        host.stopServer();
        host.startServer();
        carol = host.logIn("Carol");
        host.tick();
        assertTrue(dead(carol));
    }
    /** Only a kill by another player holds down; a downed player deals no damage; help needs a chosen favourite and a helper within three blocks. */
    @Test
    void downedAndHelpRules() {
        host = Hosts.dedicated(run);
        ServerPlayer[] p = players(host);
        ServerPlayer alice = p[0], bob = p[1];
        ServerPlayer carol = host.logIn("Carol");
        carol.moveTo(0, 0, 1.5, 180, 0);
        // Carol hurts herself, and a kill that no other player makes is not held, so she dies at
        // once.
        kill(carol, carol);
        assertTrue(dead(carol));

        kill(bob, alice);
        assertFalse(alice.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, bob), 1));
        // Without a stored favourite, help is refused with helper_none and an empty argument.
        Hosts.command(host, alice, 10, bob.getId(), 0);
        assertEquals(Component.translatable("lovsplayer.help.helper_none", ""), alice.actionBarMessages.getLast());
        Hosts.command(host, alice, 11, AnimationCatalog.generation(), HelpAnimations.first().action());
        // At x 3.5 Alice is 3.5 blocks from Bob, beyond the three-block reach, so no session
        // opens; at x 2.5 she is 2.5 blocks away and it does.
        alice.moveTo(3.5, 0, 0, 90, 0);
        host.tick(10);
        Hosts.command(host, alice, 10, bob.getId(), 0);
        assertEquals(null, InteractionServer.session(bob.getUUID()));
        alice.moveTo(2.5, 0, 0, 90, 0);
        host.tick(10);
        Hosts.command(host, alice, 10, bob.getId(), 0);
        assertTrue(InteractionServer.session(bob.getUUID()).helping);
    }
}
