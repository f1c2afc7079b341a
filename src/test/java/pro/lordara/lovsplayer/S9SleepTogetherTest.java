package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.NpcAnimation;
import pro.lordara.lovsplayer.sleep.SleepPlayback;
import standin.Host;

class S9SleepTogetherTest {
    private static final BlockPos FOOT = new BlockPos(0, 0, 0);

    @TempDir
    Path run;
    private Host host;

    @AfterEach
    void stop() {
        host.stopServer();
    }

    private static SleepPlayback last(Host host, ServerPlayer player) {
        List<Network.Update> sessions = Hosts.updates(host, player, "session");
        return Clip.JSON.fromJson(sessions.getLast().json(), SessionState.class).sleep;
    }


    /** A bed at FOOT in a level at this day time; Alice and Bob on either side of it. */
    private ServerLevel start(long dayTime) {
        host = Hosts.dedicated(run);
        ServerLevel level = host.server.overworld();
        Hosts.bed(level, FOOT, Direction.SOUTH);
        level.setDayTime(dayTime);
        host.logIn("Alice").moveTo(-0.5, 0, 0.5, 90, 0);
        host.logIn("Bob").moveTo(1.5, 0, 0.5, -90, 0);
        host.tick(20);
        return level;
    }

    private UUID accepted(ServerPlayer alice, ServerPlayer bob) {
        host.sendCommand(alice, new Network.SleepOffer(bob.getId(), FOOT));
        return Hosts.accept(host, bob);
    }

    private void closeEyes(UUID id, ServerPlayer alice, ServerPlayer bob) {
        for (int i = 0; i < 8; i++) {
            Hosts.command(host, alice, Network.SLEEP_INPUT, id, 0, 2);
            Hosts.command(host, bob, Network.SLEEP_INPUT, id, 0, 2);
            host.tick(10);
        }
    }

    @Test
    void pairSleepsInTheOfferedBedAndWakesTogether() {
        ServerLevel level = start(18000);
        ServerPlayer alice = host.players().get(0), bob = host.players().get(1);
        UUID id = accepted(alice, bob);
        assertEquals(1, Hosts.updates(host, alice, "invite").size());
        assertEquals(SleepPlayback.Phase.ENTER, last(host, alice).phase);

        // After the 128-tick entry both lie in the bed.
        host.tick(130);
        assertEquals(SleepPlayback.Phase.REST, last(host, alice).phase);
        Vec3 bed = new Vec3(0.5, 0.5625, 1);
        assertTrue(alice.position().distanceTo(bed) < 1 && bob.position().distanceTo(bed) < 1,
                alice.position() + " " + bob.position());
        assertFalse(InteractionServer.pairedSleeper(alice, false));

        // Op 15: Bob proposes style 1 and Alice accepts it.
        Hosts.command(host, bob, Network.SLEEP_STYLE, id, 1, 0);
        Hosts.command(host, alice, Network.SLEEP_STYLE, id, last(host, alice).proposalSerial, 1);
        assertEquals(1, last(host, bob).style);

        // Op 12: both hold their eyes closed (bit 2) for 60 ticks and fall asleep.
        closeEyes(id, alice, bob);
        assertEquals(SleepPlayback.Phase.SLEEP, last(host, bob).phase);
        // What the sleep-status mixin asks: paired sleepers count, and count as deep after 100 ticks.
        assertTrue(InteractionServer.pairedSleeper(alice, false) && InteractionServer.pairedSleeper(bob, false));
        assertFalse(InteractionServer.pairedSleeper(alice, true));
        host.tick(100);
        assertTrue(InteractionServer.pairedSleeper(alice, true) && InteractionServer.pairedSleeper(bob, true));

        // What the wake mixin calls when the night is skipped: both wake, their rest time is reset.
        InteractionServer.wakePairedSleepers(level);
        assertEquals(SleepPlayback.Phase.WAKE, last(host, alice).phase);
        assertEquals(0, bob.stats.get(Stats.CUSTOM.get(Stats.TIME_SINCE_REST)));
        host.tick(446 + 125);
        assertEquals(1, Hosts.updates(host, bob, "stop").size());
        assertNull(InteractionServer.session(alice.getUUID()));
        assertTrue(alice.getY() == 0 && bob.getY() == 0, alice.position() + " " + bob.position());
    }

    @Test
    void offerRefusalsAndBrokenBed() {
        ServerLevel level = start(18000);
        ServerPlayer alice = host.players().get(0), bob = host.players().get(1);
        // No bed at the offered spot.
        host.sendCommand(alice, new Network.SleepOffer(bob.getId(), FOOT.relative(Direction.EAST)));
        assertTrue(alice.actionBarMessages.getLast().toString().contains("lovsplayer.sleep.need_bed"));
        assertTrue(Hosts.updates(host, bob, "invite").isEmpty());
        // Op 0 can't invite to sleep.
        Hosts.command(host, alice, Network.REQUEST, bob.getId(), Actions.SLEEP);
        assertTrue(alice.actionBarMessages.getLast().toString().contains("lovsplayer.sleep.bed_offer"));
        // A bed broken while the invite waits cancels it; one broken during the sleep ends it.
        host.tick(10);
        host.sendCommand(alice, new Network.SleepOffer(bob.getId(), FOOT));
        assertEquals(1, Hosts.updates(host, bob, "invite").size());
        level.removeBlock(FOOT.relative(Direction.SOUTH), false);
        host.tick();
        assertEquals(1, Hosts.updates(host, bob, "clear_invite").size());
        assertTrue(bob.actionBarMessages.getLast().toString().contains("lovsplayer.expired"));
        Hosts.bed(level, FOOT, Direction.SOUTH);
        host.tick(40);
        accepted(alice, bob);
        host.tick(20);
        level.removeBlock(FOOT, false);
        host.tick();
        assertEquals(1, Hosts.updates(host, bob, "stop").size());
        assertNull(InteractionServer.session(bob.getUUID()));
    }

    @Test
    void daylightKeepsEyesOpenAndWakesThePair() {
        ServerLevel level = start(1000);
        ServerPlayer alice = host.players().get(0), bob = host.players().get(1);
        UUID id = accepted(alice, bob);
        host.tick(130);
        closeEyes(id, alice, bob);
        assertEquals(SleepPlayback.Phase.REST, last(host, bob).phase);
        assertFalse(InteractionServer.pairedSleeper(alice, false));
        level.setDayTime(18000);
        closeEyes(id, alice, bob);
        assertEquals(SleepPlayback.Phase.SLEEP, last(host, bob).phase);
        level.setDayTime(1000);
        host.tick();
        assertEquals(SleepPlayback.Phase.WAKE, last(host, bob).phase);
    }

    /** On a server up for long, Alice enters facing along the bed and looking down: a fine clock, no snap back, the short turn. */
    @Test
    void entryKeepsPartialTicksDoesNotSnapBackAndTurnsTheShortWay() {
        start(18000).setGameTime(10_000_000);
        ServerPlayer alice = host.players().get(0), bob = host.players().get(1);
        alice.setYRot(0);
        alice.setXRot(40);
        accepted(alice, bob);
        SleepPlayback playback = last(host, alice);
        assertEquals(3.5, playback.age(playback.start + 3, .5f));
        NpcAnimation entry = playback.clip(0).original;
        // Authored tick 36, here 16: 55 percent of the way from the walked-in neutral head to the seat's 16 degrees.
        assertEquals(8.8f, entry.sample(16, false).get("head").rx, 0.1f);
        for (int tick = 0; tick <= 127; tick++) {
            float yaw = entry.sampleMotion(tick, false).yaw;
            assertTrue(yaw >= 0 && yaw <= 180, yaw + " at tick " + tick);
        }
    }
}
