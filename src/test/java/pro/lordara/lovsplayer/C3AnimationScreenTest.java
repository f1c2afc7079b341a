/*
 * Exercises the animation screen reached from the wheel's top sector: its tabs, page text, refresh
 * and folder buttons, the downed tab's help favourite flow and a paired row's invitation. start
 * puts Bob ahead for a positive offset or behind for a negative one, which decides whether a
 * partner is looked at. openAnimations opens the screen and draws a frame so that screenText holds
 * its text. Buttons are found and clicked by their message, which reads back here as the raw
 * translation key.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.Util;
import net.minecraft.server.level.ServerPlayer;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.client.AnimationScreen;
import pro.lordara.lovsplayer.client.HelpFavoriteScreen;
import standin.ClientHost;

class C3AnimationScreenTest {
    @TempDir
    Path run;

    private ClientHost client;
    private ServerPlayer bob;

    private void start(double bobDz) {
        client = Hosts.client(run, "Alice");
        bob = client.serverOf(client.joinRemote("Bob"));
        var local = client.mc.player;
        bob.moveTo(local.getX(), local.getY(), local.getZ() + bobDz, 180, 0);
        client.tick();
    }

    /** Holds V, releases it over the wheel's top (animations) sector. */
    private void openAnimations() {
        client.key(InputConstants.KEY_V, true);
        client.tick();
        // 100 window pixels above the centre, inside the top sector.
        client.moveMouse(client.mc.getWindow().getScreenWidth() / 2.0, client.mc.getWindow().getScreenHeight() / 2.0 - 100);
        client.key(InputConstants.KEY_V, false);
        client.tick();
        assertInstanceOf(AnimationScreen.class, client.mc.screen);
        client.frame(0F);
    }

    /**
     * Whether the first widget with this message is enabled; throws if no widget has it.
     */
    private boolean active(String message) {
        return client.mc.screen.children().stream().filter(w -> w.getMessage().getString().equals(message))
                .findFirst().orElseThrow().active;
    }

    @Test
    void rowsRequestsRefreshFolderAndHelpFavourite() {
        start(1);
        openAnimations();
        // the paired tab lists the received catalogue (9 paired entries) and the 8 affection scenes
        assertTrue(client.screenText().contains("1–10 / 17"), client.screenText().toString());
        assertTrue(client.screenText().contains("lovsplayer.featured.0"));
        // The catalogue header sent to Alice on joining counts 10 entries.
        int count = Clip.JSON.fromJson(Hosts.updates(client.host, client.serverPlayer, "catalog_begin").get(0).json(),
                AnimationCatalog.Header.class).count();
        assertEquals(10, count);

        // refresh reloads (the owner may edit) and every player gets the catalogue again
        Hosts.click(client, "lovsplayer.catalog.refresh");
        // A second catalog_begin for Bob shows the refresh reached other players, not only the one
        // who pressed it.
        assertEquals(2, Hosts.updates(client.host, bob, "catalog_begin").size());
        assertInstanceOf(AnimationScreen.class, client.mc.screen);

        Hosts.click(client, "lovsplayer.catalog.folder");
        // The folder button opens the paired animations folder through the platform, which records
        // it in opened.
        assertTrue(Util.getPlatform().opened.get(0).endsWith(Path.of("mods", "lovsplayer", "animations", "paired").toString()),
                Util.getPlatform().opened.toString());

        // the downed tab: its row opens the help favourite screen, whose confirm sends op 11
        Hosts.click(client, "lovsplayer.catalog.category.downed");
        Hosts.click(client, "lovsplayer.help.builtin");
        assertInstanceOf(HelpFavoriteScreen.class, client.mc.screen);
        // Counted before confirming, so the check below looks at exactly one new update.
        int favourites = Hosts.updates(client.host, client.serverPlayer, "help_favorite").size();
        Hosts.click(client, "lovsplayer.help.confirm");
        var sent = Hosts.updates(client.host, client.serverPlayer, "help_favorite");
        assertEquals(favourites + 1, sent.size());
        // The saved message and the last favourite sent show the built-in help stored under the
        // name Help 1.
        assertEquals("lovsplayer.help.saved", client.serverPlayer.actionBarMessages.getLast().getString());
        assertEquals("Help 1", Clip.JSON.fromJson(sent.get(sent.size() - 1).json(), HelpFavorite.class).name());
        assertInstanceOf(AnimationScreen.class, client.mc.screen);
        client.tick();
        client.frame(0F);
        // After a tick and a frame, the screen shows the built-in help as the current one.
        assertTrue(client.screenText().contains("lovsplayer.help.current lovsplayer.help.builtin"), client.screenText().toString());

        // a paired row sends the request to the partner and closes
        Hosts.click(client, "lovsplayer.catalog.category.paired");
        Hosts.click(client, "lovsplayer.featured.0");
        assertNull(client.mc.screen);
        var invite = Clip.JSON.fromJson(Hosts.updates(client.host, bob, "invite").get(0).json(), InteractionServer.Invitation.class);
        // The first featured row maps to the catalogue entry named Hug.
        assertEquals("Hug", AnimationCatalog.entries().stream().filter(e -> e.action() == invite.invite().action())
                .findFirst().orElseThrow().name());
        client.stop();
    }

    @Test
    void withoutPartnerAndOtherTabs() {
        start(-1);
        openAnimations();
        // nobody looked at: the solo tab comes first, lists no files and can't refresh
        assertTrue(client.screenText().contains("mods/lovsplayer/animations/solo/"), client.screenText().toString());
        assertFalse(active("lovsplayer.catalog.refresh"));
        // paired rows need a partner
        Hosts.click(client, "lovsplayer.catalog.category.paired");
        client.frame(0F);
        assertTrue(client.screenText().contains("lovsplayer.partner_required"), client.screenText().toString());
        assertFalse(active("lovsplayer.featured.0"));
        // Clicking the disabled row keeps the screen open.
        Hosts.click(client, "lovsplayer.featured.0");
        assertInstanceOf(AnimationScreen.class, client.mc.screen);
        // the wheel scrolls the list by one row
        client.scroll(-1);
        assertTrue(client.mc.screen.children().stream().noneMatch(w -> w.getMessage().getString().equals("lovsplayer.featured.0")));
        client.stop();
    }
}
