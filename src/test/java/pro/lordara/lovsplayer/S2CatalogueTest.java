/*
 * Checks how the animation catalogue is loaded from disk and streamed to players. Each test writes
 * clip files under the run folder, starts a host, then reads back what players received: a
 * catalog_begin header holding JSON, one CatalogData per entry, then a catalog_end update. The
 * CATALOG command with value 1 from an editor reloads from disk; other CATALOG commands only
 * resend. The tests cover who may reload, the generation counter and a resend cooldown, reading
 * the static AnimationCatalog between steps.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import pro.lordara.lovsplayer.anim.AnimationCategory;
import standin.ClientHost;
import standin.Host;

class S2CatalogueTest {
    /**
     * A minimal clip of 20 ticks with one empty pose at tick 0, used for both the player and npc
     * roles of every custom file.
     */
    private static final String CLIP = "{\"duration\":20,\"frames\":[{\"tick\":0,\"pose\":{}}]}";

    @TempDir
    Path run;

    /**
     * The subfolder in file decides the category, as the Lift check in the first test shows for
     * downed/. The name is spliced into the JSON without escaping, so it must not hold quotes.
     */
    private void custom(String file, String name) throws Exception {
        Path path = run.resolve("mods/lovsplayer/animations").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, "{\"name\":\"" + name + "\",\"player\":" + CLIP + ",\"npc\":" + CLIP + "}");
    }

    /** The catalogue headers the player has received, oldest first. */
    private static List<JsonObject> headers(Host host, ServerPlayer player) {
        // Keeps only catalog_begin updates and parses each body, so the list size is the number of
        // headers sent so far.
        return Hosts.updates(host, player, "catalog_begin").stream()
            .map(u -> JsonParser.parseString(u.json()).getAsJsonObject()).toList();
    }

    private static JsonObject last(List<JsonObject> headers) {
        // Throws IndexOutOfBoundsException when no header has arrived yet.
        return headers.get(headers.size() - 1);
    }

    @Test
    void startLoadsFilesAndLoginStreamsTheCatalogue() throws Exception {
        custom("paired/Hug.json", "Hug");
        custom("downed/Lift.json", "Lift");
        // Malformed on purpose: it adds no entry and is counted as skipped = 1 in the header.
        Files.writeString(run.resolve("mods/lovsplayer/animations/bad.json"), "{");
        Host host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");

        // The 12 entries include the two custom files; bad.json adds none.
        assertEquals(12, AnimationCatalog.entries().size());
        assertEquals(AnimationCategory.DOWNED, AnimationCatalog.entries().stream().filter(e -> e.name().equals("Lift")).findFirst().orElseThrow().category());
        List<CustomPacketPayload> got = host.received(alice);
        // Finds the first header in the full payload stream by equality, so later payloads can be
        // checked by position: begin + 1 to begin + 12 are the entries and begin + 13 is the end
        // marker.
        int begin = got.indexOf(Hosts.updates(host, alice, "catalog_begin").get(0));
        JsonObject header = JsonParser.parseString(((Network.Update) got.get(begin)).json()).getAsJsonObject();
        assertEquals(AnimationCatalog.generation(), header.get("generation").getAsInt());
        assertEquals(12, header.get("count").getAsInt());
        assertEquals(1, header.get("skipped").getAsInt());
        assertFalse(header.get("editable").getAsBoolean());
        for (int i = 0; i < 12; i++) {
            // Entries arrive in catalogue order, each tagged with the current generation and
            // carrying its JSON as UTF-8 bytes.
            var data = assertInstanceOf(Network.CatalogData.class, got.get(begin + 1 + i));
            assertEquals(AnimationCatalog.entries().get(i).action(), data.action());
            assertEquals(AnimationCatalog.generation(), data.generation());
            assertArrayEquals(AnimationCatalog.entries().get(i).json().getBytes(StandardCharsets.UTF_8), data.json());
        }
        assertEquals(new Network.Update("catalog_end", Integer.toString(AnimationCatalog.generation())), got.get(begin + 13));
        assertEquals("help_favorite", assertInstanceOf(Network.Update.class, got.get(begin + 14)).kind());
        host.stopServer();
    }

    @Test
    void editorsReloadForEveryoneOthersOnlyGetAResend() throws Exception {
        Host host = Hosts.dedicated(run);
        ServerPlayer editor = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        // Set after login; the reload below checks that her header then reports editable.
        editor.permissionLevel = 2;
        int start = AnimationCatalog.generation();
        custom("paired/Hug.json", "Hug");

        // The editor's reload raises the generation by one and also sends Bob a header he did not
        // ask for; its count is 11 because only Hug is on disk here.
        Hosts.command(host, editor, Network.CATALOG, 0, 1);
        assertEquals(start + 1, last(headers(host, editor)).get("generation").getAsInt());
        assertEquals(11, last(headers(host, bob)).get("count").getAsInt());
        assertTrue(last(headers(host, editor)).get("editable").getAsBoolean());
        assertEquals(2, headers(host, bob).size());

        // 39 ticks after the reload a resend is dropped without a header; one more tick, 40 in
        // all, lets it through, unchanged in generation and only to the editor.
        host.tick(39);
        Hosts.command(host, editor, Network.CATALOG, 0, 0);
        assertEquals(2, headers(host, editor).size());
        host.tick();
        Hosts.command(host, editor, Network.CATALOG, 0, 0);
        assertEquals(3, headers(host, editor).size());
        assertEquals(start + 1, last(headers(host, editor)).get("generation").getAsInt());
        assertEquals(2, headers(host, bob).size());

        // Kiss is on disk, but Bob's value 1 is only a resend: generation and count stay at their
        // old values, and the editor receives nothing.
        custom("paired/Kiss.json", "Kiss");
        Hosts.command(host, bob, Network.CATALOG, 0, 1);
        assertEquals(3, headers(host, bob).size());
        assertEquals(start + 1, AnimationCatalog.generation());
        assertEquals(11, last(headers(host, bob)).get("count").getAsInt());
        assertEquals(3, headers(host, editor).size());

        host.tick(40);
        // Bob's command aimed at the editor with value 5 leaves the editor busy, so the reload is
        // refused with catalog.busy; the editor's header count still reaches four and the
        // generation does not move.
        Hosts.command(host, bob, 0, editor.getId(), 5);
        Hosts.command(host, editor, Network.CATALOG, 0, 1);
        assertEquals(Component.translatable("lovsplayer.catalog.busy"), editor.actionBarMessages.getLast());
        assertEquals(4, headers(host, editor).size());
        assertEquals(start + 1, AnimationCatalog.generation());
        host.stopServer();
    }

    @Test
    void singleplayerOwnerMayReload() throws Exception {
        // Alice owns the integrated server: her headers are editable without any permission level,
        // and the guest Bob's are not.
        ClientHost client = Hosts.client(run, "Alice");
        ServerPlayer guest = client.host.logIn("Bob");
        assertTrue(last(headers(client.host, client.serverPlayer)).get("editable").getAsBoolean());
        assertFalse(last(headers(client.host, guest)).get("editable").getAsBoolean());
        int start = AnimationCatalog.generation();

        // The owner's reload raises the generation, and the new header reaches the guest as well.
        Hosts.command(client.host, client.serverPlayer, Network.CATALOG, 0, 1);
        assertEquals(start + 1, AnimationCatalog.generation());
        assertEquals(start + 1, last(headers(client.host, guest)).get("generation").getAsInt());
        client.stop();
    }
}
