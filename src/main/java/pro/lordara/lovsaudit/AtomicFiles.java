/*
 * File helpers for the outbox. writeNew creates the folder, writes the text to a temporary file
 * beside the target and moves it into place in one atomic step, so a reader listing *.properties
 * never sees a half-written record, and an existing record is never replaced. read returns a
 * file's text.
 */
package pro.lordara.lovsaudit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class AtomicFiles {

    private AtomicFiles() {
    }

    static void writeNew(
            Path file,
            String text
    ) throws IOException {

        Path folder =
                file.toAbsolutePath()
                        .getParent();

        Files.createDirectories(folder);

        // The temporary name ends in .tmp, so the outbox listing (*.properties) skips it.
        Path temporary =
                Files.createTempFile(
                        folder,
                        ".outbox-",
                        ".tmp");

        try {

            Files.writeString(
                    temporary,
                    text,
                    StandardCharsets.UTF_8);

            // Without REPLACE_EXISTING the move fails on an existing target (on POSIX the atomic
            // rename alone would overwrite it, so the target is checked first as well).
            if (Files.exists(file)) {

                throw new FileAlreadyExistsException(
                        file.toString());

            }

            Files.move(
                    temporary,
                    file,
                    StandardCopyOption.ATOMIC_MOVE);

        } catch (IOException | RuntimeException ex) {

            Files.deleteIfExists(temporary);

            throw ex;

        }

    }

    static String read(
            Path file
    ) throws IOException {

        return Files.readString(
                file,
                StandardCharsets.UTF_8);

    }

}
