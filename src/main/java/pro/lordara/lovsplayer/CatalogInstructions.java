/*
 * Prepares the custom-content folder at `root`, starting with the animation categories. It deletes
 * a retired example file, but only when its content is unchanged. It then installs two bundled
 * readme files: a missing file is copied from the classpath, and an existing one is overwritten
 * only when its text matches a known earlier release. Matching compares SHA-256 hex digests of the
 * text after CRLF is turned into LF, so line endings alone never keep an old copy. Any other edit
 * changes the hash and leaves the user's file alone.
 */
package pro.lordara.lovsplayer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;

import pro.lordara.lovsplayer.anim.AnimationCategory;

/** Installs the bundled instructions and replaces unmodified outdated copies. */
public final class CatalogInstructions {
    /**
     * This is the digest of the normalized text of the retired example; a copy with any other
     * content is kept.
     */
    private static final String RETIRED_EXAMPLE =
            "a64c1ac9ad36c9619663efddf6775c6e257855d0c749264c66fb0144050110aa";
    private static final Set<String> LEGACY = Set.of(
            // Hashes of earlier instruction texts that may be overwritten.
            "a986fc04fbb47919bee958c9e20030ac5866e64ab470231a89931df80723105e",
            "66465c90756da2cab76dac7e4d1ac07adde70cac55ec1a4bd01ec3cee2e51e21",
            "2e281ace6ee80c6cea815ba591e5c6d26bd55fa4fd42cab5bf696135b4fbc3b7",
            "0fef99c949ff8d191bcf179e2da4213e83a15a508725c16f7804440984b2b6eb",
            "a742851abd8f01d3a5a5d1064eae846f55ef35b5ce0e5de8d0db4c0135a9baae",
            "96882afa9657e129bebe8252bf281dd0eca3df5ab05e671c14313bb05b1b2aca",
            "d68ecdb54638f8090cc472e8e3ec2d8991b256ae3a3caebdc35b329b0b6a59ee",
            "a8dadba1017698c3621086f3ac3caa2464cc749477aaaba26df363822c6bc1e6",
            "af7e54dc1077dd4f5d5089a3506e758b2cc51fcb8071a2f204cd8471f4b3d9ff",
            "c0b55e798e93d6119ebe272c29e615c30b8f9eb529146fe21d07312986b63aef");

    public static void prepare(Path root) throws IOException {
        AnimationCategory.prepare(root);
        Path retired = root.resolve("example.json.example");
        // With NOFOLLOW_LINKS a symbolic link is not a regular file, so it is never deleted. The
        // 512 KiB cap bounds what is read before hashing.
        if (Files.isRegularFile(retired, LinkOption.NOFOLLOW_LINKS) && Files.size(retired) <= 512 * 1024
                && sha256(Files.readString(retired, StandardCharsets.UTF_8).replace("\r\n", "\n")).equals(RETIRED_EXAMPLE)) {
            Files.delete(retired);
        }
        for (String name : new String[]{"README.txt", "README-ru.txt"}) {
            // A missing resource aborts with IOException. Any readme handled earlier in the loop
            // stays written.
            try (InputStream in = CatalogInstructions.class.getResourceAsStream("/assets/lovsplayer/custom/" + name)) {
                if (in == null) throw new IOException("Missing bundled instructions: " + name);
                byte[] current = in.readAllBytes();
                Path file = root.resolve(name);
                if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                    // CREATE_NEW fails rather than overwrite if a file appears between the
                    // existence check and the write.
                    Files.write(file, current, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                } else if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        && Files.size(file) <= 64 * 1024) {
                    String old = Files.readString(file, StandardCharsets.UTF_8).replace("\r\n", "\n");
                    // The raw bundled bytes are written, so the new copy takes the resource's line
                    // endings, not the old file's.
                    if (isLegacy(old)) Files.write(file, current, StandardOpenOption.WRITE,
                            StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS);
                }
            }
        }
    }

    private static boolean isLegacy(String text) { return LEGACY.contains(sha256(text)); }
    private static String sha256(String text) {
        // The digest is taken over UTF-8 bytes and returned as lowercase hex. Every Java platform
        // must provide SHA-256, so the checked exception is only wrapped.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException ex) { throw new IllegalStateException(ex); }
    }
    private CatalogInstructions() {}
}
