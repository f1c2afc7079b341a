/*
 * Moves data from the older id to the current one. It copies the stored appearance string to the
 * new NBT key and reads an old interact key binding from option lines unless a new one exists. It
 * also copies custom animation JSON files into the new folder once, writing a marker file after a
 * complete pass.
 */
package pro.lordara.lovsplayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;

public final class LegacyMigration {
    private static final String OLD_ID = "aot_player_interactions";
    public static final String APPEARANCE = "lovsplayer_appearance";

    /**
     * Copies only when the new key is absent, so existing data is never overwritten; always
     * returns the new key's value.
     */
    public static String appearance(CompoundTag tag) {
        if (!tag.contains(APPEARANCE)
                && tag.contains(OLD_ID + "_appearance")) {
            tag.putString(APPEARANCE, tag.getString(OLD_ID + "_appearance"));
        }
        return tag.getString(APPEARANCE);
    }

    /**
     * Returns null if a new binding already exists or no old one is found; otherwise the text
     * after the first colon.
     */
    public static String oldKey(List<String> lines) {
        if (lines.stream().anyMatch(value -> value.startsWith("key_key.lovsplayer.interact:")))
            return null;
        return lines.stream()
                .filter(value -> value.startsWith("key_key.aot_players.interact:"))
                .map(value -> value.substring(value.indexOf(':') + 1))
                .findFirst()
                .orElse(null);
    }

    /**
     * Skips when the marker exists or the old folder is missing or a symbolic link. Only regular
     * top-level .json files, matched without case and without following links, are copied, and the
     * originals stay in place.
     */
    public static void animations(Path mods) throws IOException {
        Path old = mods.resolve(OLD_ID).resolve("animations");
        Path next = mods.resolve(LovsPlayer.ID).resolve("animations");
        if (Files.exists(next.resolve(".legacy-imported"))) return;
        if (!Files.isDirectory(old) || Files.isSymbolicLink(old)) return;
        Files.createDirectories(next);
        try (Stream<Path> files = Files.list(old)) {
            for (Path file : files
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                            && path.getFileName().toString().toLowerCase(Locale.ROOT)
                                    .endsWith(".json"))
                    .toList()) {
                Path dest = next.resolve(file.getFileName());
                // On a name clash, identical content is skipped. Otherwise it tries
                // name-imported-1.json, -2 and so on until a name is free or holds identical
                // content. For example, if idle.json differs but idle-imported-1.json matches, the
                // loop stops there and no copy is made. The substring removes the five characters
                // of the extension.
                if (Files.exists(dest)) {
                    if (same(file, dest)) continue;
                    int suffix = 1;
                    String name = file.getFileName().toString();
                    do {
                        dest = next.resolve(name.substring(0, name.length() - 5)
                                + "-imported-" + suffix++ + ".json");
                    } while (Files.exists(dest) && !same(file, dest));
                }
                if (!Files.exists(dest)) Files.copy(file, dest);
            }
        }
        // Written only after every copy succeeds, so a failure part-way leaves no marker and the
        // next run retries, skipping files already copied as identical. CREATE_NEW throws if the
        // marker already exists.
        Files.writeString(next.resolve(".legacy-imported"),
                "Imported existing custom animations. Original files were preserved.\n",
                StandardOpenOption.CREATE_NEW);
    }

    private static boolean same(Path a, Path b) throws IOException {
        return Files.isRegularFile(b, LinkOption.NOFOLLOW_LINKS)
                && Files.mismatch(a, b) == -1;
    }

    private LegacyMigration() {
    }
}
