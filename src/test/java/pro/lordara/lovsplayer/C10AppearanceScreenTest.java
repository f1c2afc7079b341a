package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.client.AppearanceClient;
import pro.lordara.lovsplayer.client.AppearanceScreen;
import pro.lordara.lovsplayer.client.HairSettingsScreen;
import pro.lordara.lovsplayer.client.HairViewLayout;
import standin.ClientHost;

class C10AppearanceScreenTest {
    @TempDir
    Path run;

    /** One drawing of a player: the appearance its layers saw, and the vertices it added. */
    record Drawn(AbstractClientPlayer player, boolean breast, int arms, HairSettings hair, int vertices) {}

    @Test
    void editPreviewSaveAndOthersApplied() {
        ClientHost client = Hosts.client(run, "Alice");
        RemotePlayer bobClient = client.joinRemote("Bob");
        ServerPlayer alice = client.serverPlayer, bob = client.serverOf(bobClient);
        bob.moveTo(alice.getX(), alice.getY(), alice.getZ() + 3, 180, 0);
        client.tick();
        client.mc.player.setModelCustomisation(0x7F); // every skin part shown, as the options default
        bobClient.setModelCustomisation(0x7F);
        List<Drawn> drawn = new ArrayList<>();
        int[] before = new int[1];
        client.host.gameBus.addListener(EventPriority.HIGHEST, false, RenderPlayerEvent.Pre.class, e -> before[0] = client.buffers.vertices());
        client.host.gameBus.addListener(EventPriority.LOWEST, true, RenderPlayerEvent.Post.class, e -> {
            var id = e.getEntity().getUUID();
            drawn.add(new Drawn((AbstractClientPlayer) e.getEntity(), AppearanceClient.get(id).enabled, AppearanceClient.arms(id),
                    AppearanceClient.hair(id), client.buffers.vertices() - before[0]));
        });

        // the screen: preset and arms toggled; the live preview draws the local player with them
        client.mc.setScreen(new AppearanceScreen(null));
        client.frame(0);
        Drawn plain = preview(client, drawn);
        assertFalse(plain.breast());
        Hosts.click(client, "lovsplayer.appearance.preset_off");
        Hosts.click(client, "lovsplayer.appearance.arms.0");
        client.frame(0);
        Drawn edited = preview(client, drawn);
        assertTrue(edited.breast());
        assertEquals(1, edited.arms());
        assertTrue(edited.vertices() > plain.vertices(), "the breast layer drew the preview's preset");
        assertFalse(AppearanceClient.get(alice.getUUID()).enabled, "preview only while drawn");

        // hair settings: toggle, sliders, side, the axis on the skin canvas; Done hands them back
        Hosts.click(client, "lovsplayer.appearance.hair.settings");
        assertInstanceOf(HairSettingsScreen.class, client.mc.screen);
        Hosts.click(client, "lovsplayer.appearance.hair.off");
        Hosts.click(client, "lovsplayer.appearance.hair.bones 4");
        Hosts.click(client, "lovsplayer.appearance.hair.side.0");
        HairViewLayout layout = HairViewLayout.of(client.mc.screen.width, client.mc.screen.height);
        client.moveMouse((layout.skin().x() + 2) * 2, (layout.skin().bottom() - 2) * 2);
        client.mouseButton(0, true);
        client.mouseButton(0, false);
        float axis = layout.axisAt(layout.skin().bottom() - 2);
        client.moveMouse((layout.head().x() + 4) * 2, (layout.head().y() + 4) * 2);
        client.mouseButton(0, true);
        client.moveMouse((layout.head().x() + 30) * 2, (layout.head().y() + 10) * 2);
        client.mouseButton(0, false);
        client.frame(0);
        var labels = client.mc.screen.children().stream().map(w -> w.getMessage().getString()).toList();
        assertTrue(labels.containsAll(List.of("lovsplayer.appearance.hair.on", "lovsplayer.appearance.hair.bones 5",
                "lovsplayer.appearance.hair.side.1", String.format(java.util.Locale.ROOT, "lovsplayer.appearance.hair.axis %.1f", axis))), labels.toString());
        Hosts.click(client, "lovsplayer.appearance.hair.done");
        assertInstanceOf(AppearanceScreen.class, client.mc.screen);
        client.frame(0);
        Drawn haired = preview(client, drawn);
        assertTrue(haired.hair().enabled() && haired.hair().bones() == 5 && haired.hair().axisY() == axis);
        assertTrue(haired.vertices() > edited.vertices(), "the hair layer drew the preview's hair");

        // save sends AppearanceChange: stored, sent back and to Bob, who tracks Alice
        Hosts.click(client, "lovsplayer.appearance.save");
        assertNull(client.mc.screen);
        Appearance.Snapshot saved = Clip.JSON.fromJson(Hosts.updates(client.host, bob, "appearance").getLast().json(), Appearance.Snapshot.class);
        assertEquals(alice.getUUID(), saved.player());
        assertTrue(saved.breast().enabled);
        assertEquals(1, saved.arms());
        assertEquals(5, saved.hair().bones());
        assertTrue(AppearanceClient.get(alice.getUUID()).enabled);
        assertEquals(5, AppearanceClient.hair(alice.getUUID()).bones());

        // Bob's own appearance reaches Alice's client and is applied when Bob is drawn
        drawn.clear();
        client.frame(0);
        Drawn bobBefore = drawn.stream().filter(d -> d.player() == bobClient).findFirst().orElseThrow();
        client.host.sendCommand(bob, new Network.AppearanceChange(Clip.JSON.toJson(
                new Appearance.Settings(Appearance.selected(true), 2, HairSettings.DEFAULT.enabled(true)))));
        drawn.clear();
        client.frame(0);
        Drawn bobAfter = drawn.stream().filter(d -> d.player() == bobClient).findFirst().orElseThrow();
        assertTrue(bobAfter.breast() && bobAfter.hair().enabled() && bobAfter.arms() == 2);
        assertTrue(bobAfter.vertices() > bobBefore.vertices(), "Bob drawn with his appearance");
    }

    /** The last frame's drawing of the local player (the screen's preview). */
    static Drawn preview(ClientHost client, List<Drawn> drawn) {
        Drawn last = drawn.stream().filter(d -> d.player() == client.mc.player).reduce((a, b) -> b).orElseThrow();
        drawn.clear();
        return last;
    }
}
