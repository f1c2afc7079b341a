/*
 * Checks start-up handling of the animation folder. A dedicated server creates solo, paired and
 * downed folders and two non-empty readmes under mods/lovsplayer/animations. It copies JSON files
 * from mods/aot_player_interactions/animations, leaves the sources in place, and loads the copies
 * into AnimationCatalog. On a clash it keeps the new file, stores a differing old one under an
 * -imported-1 name, and skips identical ones.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class S1LoadTest {
    /**
     * The smallest clip: 20 ticks long with one empty pose at tick 0; animation() uses it for both
     * the player and npc parts.
     */
    private static final String CLIP = "{\"duration\":20,\"frames\":[{\"tick\":0,\"pose\":{}}]}";

    @TempDir
    Path run;

    private static String animation(String name) {
        return "{\"name\":\"" + name + "\",\"player\":" + CLIP + ",\"npc\":" + CLIP + "}";
    }

    @Test
    void loadingRegistersPayloadsAndPreparesTheCustomFolder() throws Exception {
        Path old = Files.createDirectories(run.resolve("mods/aot_player_interactions/animations"));
        // The upper-case .JSON extension is still copied, while a .txt file and a folder named
        // nested.json are not.
        Files.writeString(old.resolve("Waltz.JSON"), animation("Waltz"));
        Files.writeString(old.resolve("notes.txt"), "not an animation");
        Files.createDirectories(old.resolve("nested.json"));

        Host host = Hosts.dedicated(run);
        Path folder = run.resolve("mods/lovsplayer/animations");
        for (String dir : new String[]{"solo", "paired", "downed"}) assertTrue(Files.isDirectory(folder.resolve(dir)), dir);
        for (String readme : new String[]{"README.txt", "README-ru.txt"}) assertTrue(Files.size(folder.resolve(readme)) > 0, readme);

        Path copy = folder.resolve("Waltz.JSON");
        assertEquals(animation("Waltz"), Files.readString(copy));
        assertTrue(Files.exists(old.resolve("Waltz.JSON")));
        assertFalse(Files.exists(folder.resolve("notes.txt")));
        assertFalse(Files.exists(folder.resolve("nested.json")));
        assertTrue(AnimationCatalog.entries().stream().anyMatch(e -> e.name().equals("Waltz")));
        host.stopServer();

        // Deleting the copy and starting again does not bring it back, though the old file still
        // exists.
        Files.delete(copy);
        Hosts.dedicated(run).stopServer();
        assertFalse(Files.exists(copy));
    }

    @Test
    void legacyCopyKeepsClashingFiles() throws Exception {
        Path old = Files.createDirectories(run.resolve("mods/aot_player_interactions/animations"));
        Path folder = Files.createDirectories(run.resolve("mods/lovsplayer/animations"));
        Files.writeString(old.resolve("same.json"), animation("Same"));
        Files.writeString(folder.resolve("same.json"), animation("Same"));
        Files.writeString(old.resolve("idle.json"), animation("Idle old"));
        Files.writeString(folder.resolve("idle.json"), animation("Idle new"));

        // same.json is identical in both folders, so no imported copy is made for it.
        Hosts.dedicated(run).stopServer();
        assertEquals(animation("Idle new"), Files.readString(folder.resolve("idle.json")));
        assertEquals(animation("Idle old"), Files.readString(folder.resolve("idle-imported-1.json")));
        assertFalse(Files.exists(folder.resolve("same-imported-1.json")));
    }
}
