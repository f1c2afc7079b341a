/*
 * Exposes a catalogue and a busy-player list over JMX and queues completed contact records as
 * files in an outbox directory. A client keeps the endpoint active by calling heartbeat within
 * each lease. Only while it is active does entering grow the busy list and send a notification,
 * and only then does completed write records. The client drains the outbox with pending and
 * removes handled records with acknowledge. Lease, sequence and file access share the instance
 * lock, while the volatile arrays are replaced whole.
 */
package pro.lordara.lovsaudit;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.LongSupplier;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public final class AuditEndpoint
        extends NotificationBroadcasterSupport
        implements AuditEndpointMBean {

    public static final String NAME =
            "pro.lordara.lovsplayer:type=HelpAudit";

    /**
     * How long one heartbeat keeps the endpoint active, in clock milliseconds.
     */
    private static final long LEASE_MILLIS = 120_000L;

    private final Path directory;

    private final LongSupplier clock;

    /**
     * Zero until the first heartbeat, so with the default clock the endpoint starts inactive.
     */
    private long lease;

    private long sequence;

    private volatile String[] catalog = new String[0];

    private volatile String[] busy = new String[0];

    public AuditEndpoint(Path directory) {
        this(directory, System::currentTimeMillis);
    }

    public AuditEndpoint(Path directory, LongSupplier clock) {
        this.directory = directory;
        this.clock = clock;
    }

    @Override
    public int getProtocolVersion() {
        return 1;
    }

    @Override
    public String[] getCatalog() {
        return catalog.clone();
    }

    @Override
    public String[] getBusyPlayers() {
        return busy.clone();
    }

    public void snapshot(
            String[] catalog,
            String[] busy) {

        this.catalog = catalog.clone();

        this.busy = busy.clone();

    }

    public synchronized void entering(
            String[] actors) {

        if (!active()) {
            return;
        }

        // Fast path: when every actor is already busy, the method returns without copying the
        // array or notifying.
        boolean missing = false;

        for (String actor : actors) {

            boolean found =
                    false;

            for (String id : busy) {

                if (id.equals(actor)) {

                    found = true;

                    break;

                }

            }

            if (!found) {

                missing = true;

                break;

            }

        }

        if (!missing) {
            return;
        }

        var current =
                new HashSet<>(
                        Arrays.asList(busy));

        // Set.add returns false for ids already present, so only new ids pass, and each passes
        // once: busy [a] with actors [a, b, b] gives added [b].
        var added =
                Arrays.stream(actors)
                        .filter(current::add)
                        .toArray(String[]::new);

        busy =
                current.toArray(
                        String[]::new);

        if (added.length == 0) {
            return;
        }

        var notification =
                new Notification(
                        "lovsplayer.busy",
                        NAME,
                        ++sequence);

        notification.setUserData(added);

        sendNotification(notification);

    }

    @Override
    public synchronized void heartbeat() {

        // Extends the lease from now, not from the old deadline: a heartbeat at 1000 keeps
        // active() true through 120999.
        lease =
                clock.getAsLong()
                        + LEASE_MILLIS;

    }

    public synchronized boolean active() {

        return lease > clock.getAsLong();

    }

    public synchronized void completed(
            AuditRecord event
    ) throws IOException {

        // Records that complete while no client holds a lease are dropped without being written.
        if (!active()) {
            return;
        }

        if (event.kind()
                != AuditRecord.Kind.CONTACT) {

            throw new IllegalArgumentException(
                    "Only server contacts");

        }

        Path file =
                directory.resolve(
                        event.id()
                                + ".properties");

        // An existing file for this id is left untouched, so completing the same record twice
        // writes it once.
        if (Files.exists(file)) {
            return;
        }

        AtomicFiles.writeNew(
                file,
                event.encode());

    }

    @Override
    public synchronized String[] pending(
            int limit
    ) throws IOException {

        if (!Files.isDirectory(directory)) {

            return new String[0];

        }

        var result =
                new ArrayList<String>();

        try (
                DirectoryStream<Path> files =
                        Files.newDirectoryStream(
                                directory,
                                "*.properties")
        ) {

            for (Path file : files) {

                // The limit is clamped into 1 to 256: a limit of 0 returns at most one record, and
                // 1000 returns at most 256.
                if (result.size()
                        >= Math.clamp(
                        limit,
                        1,
                        256)) {

                    break;

                }

                String text =
                        AtomicFiles.read(file);

                AuditRecord event =
                        AuditRecord.decode(text);

                // The file name must match the decoded id and the kind must be CONTACT; one bad
                // file fails the whole call rather than being skipped.
                if (!file.getFileName()
                        .toString()
                        .equals(
                                event.id()
                                        + ".properties")

                        || event.kind()
                        != AuditRecord.Kind.CONTACT) {

                    throw new IOException(
                            "Outbox identity mismatch: "
                                    + file);

                }

                result.add(text);

            }

        }

        return result.toArray(
                String[]::new);

    }

    @Override
    public synchronized void acknowledge(
            String id
    ) throws IOException {

        // Parsing rejects a malformed id and yields the canonical form that completed uses for
        // file names; deleting a missing file does nothing, so repeated acknowledgements are
        // harmless.
        UUID parsed =
                UUID.fromString(id);

        Files.deleteIfExists(
                directory.resolve(
                        parsed
                                + ".properties"));

    }

}
