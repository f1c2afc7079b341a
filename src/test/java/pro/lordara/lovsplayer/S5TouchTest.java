package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.lordara.lovsplayer.anim.Clip;
import standin.Host;

class S5TouchTest {
    @TempDir
    Path run;
    private Host host;
    private ServerPlayer alice, bob;
    private UUID id;

    @AfterEach
    void stop() {
        host.stopServer();
    }

    private void touch(int op, int value) {
        host.sendCommand(alice, new Network.Command(op, id, 0, value, 0F, 0F));
    }

    private SessionState last() {
        List<Network.Update> sessions = Hosts.updates(host, bob, "session");
        return Clip.JSON.fromJson(sessions.getLast().json(), SessionState.class);
    }

    /** Alice (looking along +z) and Bob (facing her) in an accepted touch session. */
    private void touchSession() {
        host = Hosts.dedicated(run);
        alice = host.logIn("Alice");
        bob = host.logIn("Bob");
        alice.moveTo(0.5, 0, 0.5, 0, 0);
        bob.moveTo(0.5, 0, 2.5, 180, 0);
        bob.yBodyRot = 180;
        bob.setYHeadRot(180);
        host.tick(20);
        id = Hosts.invite(host, alice, bob, 4);
        assertNotNull(InteractionServer.session(alice.getUUID()), "touch session: " + bob.actionBarMessages);
    }

    @Test
    void pressHoldReleaseAndModeFromTheLookRay() {
        touchSession();

        // Press while looking at Bob's chest, a little left of his middle.
        alice.setYRot(-3);
        alice.setXRot(15);
        touch(Network.TOUCH, 1);
        SessionState pressed = last();
        assertTrue(pressed.touching);
        assertEquals(4, pressed.zone);
        int side = pressed.side;
        assertEquals(1, pressed.touchSerial);
        assertEquals(0F, pressed.dragX);
        // While touched, Bob is held facing the way he was.
        bob.setYRot(40);
        host.tick();
        assertEquals(0, Mth.wrapDegrees(bob.getYRot() - 180F), 1e-4);

        // Hold: the look moves, a drag after 3 ticks carries the push.
        host.tick(4);
        alice.setYRot(3);
        alice.setXRot(18);
        touch(Network.TOUCH, 2);
        SessionState dragged = last();
        assertTrue(dragged.touching);
        assertEquals(4, dragged.zone);
        assertNotEquals(0F, dragged.dragX);
        assertNotEquals(0F, dragged.dragY);
        assertEquals(1, dragged.touchSerial);

        // Release, then press again on the other side of the chest.
        touch(Network.TOUCH, 0);
        assertFalse(last().touching);
        alice.setYRot(3);
        alice.setXRot(15);
        touch(Network.TOUCH, 1);
        assertEquals(4, last().zone);
        assertEquals(-side, last().side);
        assertEquals(-Math.signum(pressed.aimX), Math.signum(last().aimX));
        assertEquals(2, last().touchSerial);

        // Lower: the belly; lower still: a leg.
        touch(Network.TOUCH, 0);
        alice.setXRot(22);
        touch(Network.TOUCH, 1);
        assertTrue(last().touching);
        assertEquals(3, last().zone);
        touch(Network.TOUCH, 0);
        alice.setXRot(35);
        touch(Network.TOUCH, 1);
        assertTrue(last().touching);
        assertEquals(5, last().zone);

        // Op 5 is refused while a body zone is touched, and switches the mode once released.
        touch(Network.MODE, 1);
        assertEquals(0, InteractionServer.session(alice.getUUID()).mode);
        touch(Network.TOUCH, 0);
        touch(Network.MODE, 1);
        assertEquals(1, last().mode);

        // A held touch without input is let go after 12 ticks.
        touch(Network.TOUCH, 1);
        assertTrue(last().touching);
        host.tick(14);
        assertFalse(last().touching);
    }

    @Test
    void touchIsRefusedWithAnItemBehindABlockOrTooFar() {
        touchSession();

        // An item in the hand.
        alice.setXRot(15);
        alice.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack("minecraft:apple", 1));
        touch(Network.TOUCH, 1);
        assertEquals("lovsplayer.empty_hand", alice.actionBarMessages.getLast().getString());
        assertFalse(InteractionServer.session(alice.getUUID()).touching);
        alice.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

        // A block between Alice's eyes and Bob's leg.
        host.server.overworld().setBlockAndUpdate(new BlockPos(0, 0, 1), Blocks.STONE.defaultBlockState());
        alice.setXRot(35);
        touch(Network.TOUCH, 1);
        assertFalse(InteractionServer.session(alice.getUUID()).touching);
        alice.setXRot(15);
        touch(Network.TOUCH, 1);
        assertTrue(InteractionServer.session(alice.getUUID()).touching);

        // Bob walks away: the session ends.
        bob.moveTo(0.5, 0, 6.5, 180, 0);
        host.tick();
        assertNull(InteractionServer.session(alice.getUUID()));
        assertEquals("lovsplayer.too_far", alice.actionBarMessages.getLast().getString());
        assertEquals(1, Hosts.updates(host, bob, "stop").size());
    }
}
