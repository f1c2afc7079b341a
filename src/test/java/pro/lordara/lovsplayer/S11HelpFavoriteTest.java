/*
 * Checks the help favourite. Command 11 with the current catalogue generation and a downed action
 * stores the choice in the player's persistent data, confirms it on the action bar, and sends it
 * in a help_favorite update. The stored value and the update both carry over to the respawned
 * player. Stale generations and non-downed actions are refused with catalog.missing and store
 * nothing.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.AnimationCategory;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.HelpAnimations;
import standin.Host;

class S11HelpFavoriteTest {
    @TempDir
    Path run;
    Host host;

    @AfterEach
    void stop() {
        host.stopServer();
    }

    /**
     * Decodes the newest help_favorite update sent to the player; getLast throws when none was
     * sent, which fails the test.
     */
    private HelpFavorite lastSent(ServerPlayer player) {
        return Clip.JSON.fromJson(Hosts.updates(host, player, "help_favorite").getLast().json(), HelpFavorite.class);
    }

    @Test
    void chosenHelpAnimationIsStoredSentAndKeptAcrossRespawn() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        AnimationBundle help = HelpAnimations.first();
        Hosts.command(host, alice, 11, AnimationCatalog.generation(), help.action());
        // The expected value pairs the bundle's fingerprint with its name.
        HelpFavorite chosen = new HelpFavorite(help.fingerprint(), help.name());
        assertEquals(Component.translatable("lovsplayer.help.saved"), alice.actionBarMessages.getLast());
        assertEquals(chosen, HelpFavorite.read(alice.getPersistentData()));
        assertEquals(chosen, lastSent(alice));

        // The respawned player object carries the same stored value and receives it again.
        ServerPlayer fresh = host.respawn(alice);
        assertEquals(chosen, HelpFavorite.read(fresh.getPersistentData()));
        assertEquals(chosen, lastSent(fresh));
    }

    /** A stale catalogue generation or an action that is no downed animation stores nothing; the stored value is sent back. */
    @Test
    void staleGenerationAndNonDownedActionsAreRefused() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        int generation = AnimationCatalog.generation();
        // One below the current generation counts as stale.
        Hosts.command(host, alice, 11, generation - 1, HelpAnimations.first().action());
        assertEquals(Component.translatable("lovsplayer.catalog.missing"), alice.actionBarMessages.getLast());
        assertFalse(HelpFavorite.read(alice.getPersistentData()).selected());
        // Even on refusal the server sends the stored value, here HelpFavorite.EMPTY since nothing
        // was ever chosen.
        assertEquals(HelpFavorite.EMPTY, lastSent(alice));

        // Any catalogue entry outside AnimationCategory.DOWNED serves as the non-downed action;
        // orElseThrow fails the test if the catalogue has none.
        int scene = AnimationCatalog.entries().stream().filter(e -> e.category() != AnimationCategory.DOWNED)
                .findFirst().orElseThrow().action();
        host.tick(2);
        Hosts.command(host, alice, 11, generation, scene);
        assertEquals(Component.translatable("lovsplayer.catalog.missing"), alice.actionBarMessages.getLast());
        assertFalse(HelpFavorite.read(alice.getPersistentData()).selected());
    }
}
