/*
 * Sets up one touch session, with Alice touching Bob on action 4, once for the whole class; both
 * tests share it through the mod's static state. Tests aim Alice's view by mouse movement, press,
 * hold, scroll and release the mouse, and then check the session's touching, zone, touchSerial,
 * drag and mode fields. They also check the HUD labels, the hand icon and whether the crosshair is
 * hidden. Test order is not fixed, so each test ends with the touch released, the button up and no
 * screen open.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.lordara.lovsplayer.client.InteractionClient;
import standin.ClientHost;

/** One touch session for the class (the mod's state is static). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class C7TouchClientTest {
    /**
     * Static, so one folder serves the shared client for the life of the class.
     */
    @TempDir
    static Path run;
    ClientHost client;

    /** Alice (local) touches Bob, who stands a block in front of her facing her. */
    @BeforeAll
    void touchSession() {
        client = Hosts.client(run, "Alice");
        // pair puts Bob one block ahead facing Alice with body and head at 180; invite has Alice
        // request action 4 and Bob accept.
        ServerPlayer bob = Hosts.pair(client, "Bob");
        Hosts.invite(client, bob, 4);
        client.tick();
    }

    boolean crosshairHidden() {
        // Posts the crosshair layer's pre-render event; hiding shows up as the event being
        // cancelled.
        return client.host.post(new RenderGuiLayerEvent.Pre(client.gui, client.mc.timer, VanillaGuiLayers.CROSSHAIR)).isCanceled();
    }

    @Test
    void pressHoldScrollReleaseWithHud() {
        // aim moves the mouse 1/0.15 pixels per degree, so a 10-degree turn is about 66.7 pixels.
        Hosts.aim(client, 10, 8);
        assertEquals(4, InteractionClient.local().action);
        client.frame(0);
        assertTrue(client.screenText().contains("lovsplayer.hud.cheek_stroke"), client.screenText().toString());
        assertTrue(client.screenText().contains("lovsplayer.zone.0"), "zone name");
        assertTrue(client.gui.blits.contains(LovsPlayer.id("textures/gui/touch_hands.png")), "hand icon");
        assertTrue(crosshairHidden());

        client.mouseButton(0, true);
        client.tick();
        SessionState s = InteractionClient.local();
        assertTrue(s.touching, "op 4 press started the touch");
        assertEquals(0, s.zone);
        // Kept to show later that holding continues the same touch instead of starting a new one.
        int serial = s.touchSerial;

        // holding repeats op 4 value 2: dragging the view gives the session a drag
        Hosts.aim(client, 12, 9);
        // Six ticks of holding after the view moved, so the repeated op 4 carries the drag.
        client.tick(6);
        s = InteractionClient.local();
        assertTrue(s.touching);
        assertEquals(serial, s.touchSerial);
        assertTrue(s.dragX != 0 || s.dragY != 0 || s.dragZ != 0, "drag carried");

        // One scroll notch over the cheeks should switch the mode from 0 to 1.
        client.scroll(1);
        client.tick();
        assertEquals(1, InteractionClient.local().mode, "op 5 switched to pinching");
        client.frame(0);
        assertTrue(client.screenText().contains("lovsplayer.hud.cheek_pull"));

        client.mouseButton(0, false);
        client.tick();
        assertFalse(InteractionClient.local().touching, "op 4 release");
    }

    @Test
    void pressAndScrollStartNothingOffTheirZonesAndScreensRelease() {
        Hosts.aim(client, 10, 8);
        // With a stick in the main hand, a press starts no touch.
        client.mc.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack("minecraft:stick", 1));
        client.mouseButton(0, true);
        client.mouseButton(0, false);
        client.tick();
        assertFalse(InteractionClient.local().touching, "item in hand");
        client.mc.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

        // Aiming at yaw 0, pitch 0 puts no zone of Bob under the view.
        Hosts.aim(client, 0, 0);
        client.frame(0);
        assertFalse(client.screenText().contains("lovsplayer.zone.0"), "no zone aimed at");
        client.mouseButton(0, true);
        client.mouseButton(0, false);
        client.tick();
        assertFalse(InteractionClient.local().touching, "nothing aimed at");

        // scrolling over a zone other than the cheeks switches nothing
        Hosts.aim(client, 0, 20);
        // Read before scrolling, so the check holds whatever mode the other test left.
        int mode = InteractionClient.local().mode;
        client.scroll(1);
        client.tick();
        assertEquals(mode, InteractionClient.local().mode, "op 5 only for the cheeks");

        // a touch held while a screen opens is released
        Hosts.aim(client, 10, 8);
        client.mouseButton(0, true);
        client.tick();
        assertTrue(InteractionClient.local().touching);
        // An empty anonymous Screen is enough to force the release.
        client.mc.setScreen(new net.minecraft.client.gui.screens.Screen(net.minecraft.network.chat.Component.empty()) {});
        client.tick();
        assertFalse(InteractionClient.local().touching, "released when a screen opened");
        // Closes the screen and lifts the button so the shared session starts the next test clean.
        client.mc.setScreen(null);
        client.mouseButton(0, false);
    }
}
