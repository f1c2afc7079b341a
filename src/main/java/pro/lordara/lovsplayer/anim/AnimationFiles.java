/*
 * Loads animation bundles from JSON files in a root directory and in the folders of categories
 * that list files, and appends them after a packaged list. Candidate paths from the root and from
 * each category folder are merged, sorted by their path relative to the root, and capped. Each
 * file is then checked for type and size, and parsed with a category taken from its parent folder.
 * A file is accepted only if the running byte total stays in bounds and its action ID is unused.
 * Problems with a file or folder become error strings in the Result, while a bad packaged list
 * throws.
 */
package pro.lordara.lovsplayer.anim;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Bounded loader for animation JSON files in a directory and its category folders. */
public final class AnimationFiles {
    /**
     * Cap on the bundle count, packaged ones included; once it is reached, each remaining file
     * gets its own error line.
     */
    public static final int MAX_COUNT = 64;
    /**
     * Cap on the summed UTF-8 size of normalized JSON across packaged and loaded bundles.
     */
    public static final int MAX_TOTAL = 8 * 1024 * 1024;

    public record Result(List<AnimationBundle> animations, List<String> errors) {}

    public static Result load(Path directory) throws IOException {
        return load(directory, List.of());
    }

    public static Result load(Path directory, List<AnimationBundle> first) throws IOException {
        // Creates the root so that listing it does not fail when it is absent.
        Files.createDirectories(directory);
        ArrayList<AnimationBundle> animations = new ArrayList<>(first);
        ArrayList<String> errors = new ArrayList<>();
        ArrayList<Path> candidates = new ArrayList<>(files(directory));
        for (AnimationCategory category : AnimationCategory.values()) {
            if (!category.listsFiles()) continue;
            Path folder = category.directory(directory);
            // Links are not followed, so a category folder that is a link is reported as an error
            // rather than listed.
            if (!Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) continue;
            if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
                errors.add(category.folder + ": expected a directory, not a file or link");
                continue;
            }
            try {
                candidates.addAll(files(folder));
            } catch (IOException ex) {
                errors.add(category.folder + ": " + ex.getMessage());
            }
        }
        // Sorting by relative path fixes which files win under the caps whatever order the folders
        // were listed in; keeping 257 rather than 256 lets the overflow be detected after the
        // loop.
        List<Path> files = candidates.stream()
                .sorted(Comparator.comparing(p -> directory.relativize(p).toString()))
                .limit(257)
                .toList();
        int total = 0;
        HashSet<Integer> ids = new HashSet<>();
        // Packaged bundles seed the ID set and the byte total, so loaded files cannot reuse their
        // IDs and they share the same 8 MiB.
        for (AnimationBundle entry : first) {
            if (!ids.add(entry.action())) throw new IOException("Duplicate packaged animation");
            total += entry.json().getBytes(StandardCharsets.UTF_8).length;
        }
        if (first.size() > MAX_COUNT || total > MAX_TOTAL) {
            throw new IOException("Packaged catalogue exceeds bounds");
        }
        for (Path file : files.subList(0, Math.min(256, files.size()))) {
            try {
                // The count check sits inside the try, so every surplus file is recorded
                // separately instead of ending the scan.
                if (animations.size() >= MAX_COUNT) throw new IOException("Limit: " + MAX_COUNT + " animations");
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Expected a regular file, not a link");
                }
                // The size is checked before reading and again on the bytes read, because the file
                // can grow in between; reading 524289 bytes means the file is oversize.
                if (Files.size(file) > 512 * 1024) {
                    throw new IOException("File exceeds 512 KiB");
                }
                byte[] bytes;
                try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                    bytes = in.readNBytes(512 * 1024 + 1);
                }
                if (bytes.length > 512 * 1024) throw new IOException("File exceeds 512 KiB");
                if (total + bytes.length > MAX_TOTAL) throw new IOException("Catalogue exceeds 8 MiB");
                // Only files directly in the DOWNED folder become DOWNED; everything else, root
                // files included, is PAIRED.
                AnimationCategory category = file.getParent().equals(AnimationCategory.DOWNED.directory(directory))
                        ? AnimationCategory.DOWNED
                        : AnimationCategory.PAIRED;
                AnimationBundle bundle = AnimationBundle.parse(
                        new String(bytes, StandardCharsets.UTF_8),
                        file.getFileName().toString().replaceFirst("(?i)\\.json$", ""),
                        category);
                int transferSize = bundle.json().getBytes(StandardCharsets.UTF_8).length;
                // The total is checked again on the normalized JSON, since parsing can change its
                // size; a file rejected here never reserves its ID.
                if (total + transferSize > MAX_TOTAL) throw new IOException("Normalized catalogue exceeds 8 MiB");
                if (!ids.add(bundle.action())) throw new IOException("Duplicate animation or ID collision");
                animations.add(bundle);
                total += transferSize;
            } catch (IOException | RuntimeException ex) {
                errors.add(directory.relativize(file) + ": " + ex.getMessage());
            }
        }
        // The size reaches 257 only when at least 257 candidates existed.
        if (files.size() == 257) errors.add("Only the first 256 file names are scanned; remove excess files");
        return new Result(List.copyOf(animations), List.copyOf(errors));
    }

    private static List<Path> files(Path directory) throws IOException {
        // Lists one level only, matches .json case-insensitively, and keeps 257 per folder so that
        // the merged list can still show an overflow.
        try (Stream<Path> stream = Files.list(directory)) {
            return stream
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .limit(257)
                    .toList();
        }
    }

    private AnimationFiles() {
    }
}
