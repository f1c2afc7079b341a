/*
 * Checks that a bed used by a sleeping pair is refused to everyone else. Right-clicks on either
 * half are cancelled with FAIL, and a SleepOffer naming that bed sends no invite and tells the
 * sender need_bed. Once the pair stops, the bed works again. Day time 18000 is night, when beds
 * can be used.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class S14BedTest {
    @TempDir
    Path run;

    @Test
    void bedOfASleepingPairRefusesOthers() {
        Host host = Hosts.dedicated(run);
        // The foot is at the origin and the head one block south, the same direction passed to
        // Hosts.bed.
        BlockPos foot = BlockPos.ZERO, head = foot.relative(Direction.SOUTH);
        Hosts.bed(host.server.overworld(), foot, Direction.SOUTH);
        host.server.overworld().setDayTime(18000);
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        ServerPlayer carol = host.logIn("Carol");
        ServerPlayer dave = host.logIn("Dave");
        // Alice and Bob stand on either side of the foot, and Carol and Dave on either side of the
        // head.
        alice.moveTo(-0.5, 0, 0.5, 90, 0);
        bob.moveTo(1.5, 0, 0.5, -90, 0);
        carol.moveTo(-0.5, 0, 2.5, 90, 0);
        dave.moveTo(1.5, 0, 2.5, -90, 0);
        host.tick(20);
        // Before any offer Carol's click goes through, so the later refusals come from the pair's
        // sleep.
        assertFalse(host.rightClickBlock(carol, foot).isCanceled());

        // Alice offers Bob the bed and Bob accepts; Hosts.accept returns the session id used later
        // to stop it.
        host.sendCommand(alice, new Network.SleepOffer(bob.getId(), foot));
        UUID id = Hosts.accept(host, bob);
        host.tick(40);
        for (BlockPos half : new BlockPos[]{foot, head}) {
            PlayerInteractEvent.RightClickBlock click = host.rightClickBlock(carol, half);
            assertTrue(click.isCanceled());
            assertEquals(InteractionResult.FAIL, click.getCancellationResult());
        }
        // Nor can another pair be offered it.
        host.sendCommand(carol, new Network.SleepOffer(dave.getId(), foot));
        assertTrue(Hosts.updates(host, dave, "invite").isEmpty());
        assertTrue(carol.actionBarMessages.getLast().toString().contains("lovsplayer.sleep.need_bed"));

        // Once the pair gets up, the bed is free again.
        host.sendCommand(alice, new Network.Command(Network.STOP, id, 0, 0, 0F, 0F));
        // After the stop and 130 ticks, Carol has received exactly one stop update and her click
        // goes through again.
        host.tick(130);
        assertEquals(1, Hosts.updates(host, carol, "stop").size());
        assertFalse(host.rightClickBlock(carol, foot).isCanceled());
    }
}
