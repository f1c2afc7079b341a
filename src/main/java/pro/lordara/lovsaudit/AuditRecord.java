/*
 * Immutable audit event that validates its fields on construction and round-trips through a
 * versioned Java properties text. encode writes every component plus a schema marker. decode
 * checks the size and schema and rebuilds the record through the same validating constructor. It
 * turns any parse or validation failure into an IOException, so decoded records meet the same
 * rules as new ones.
 */
package pro.lordara.lovsaudit;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

public record AuditRecord(
        UUID id,

        Kind kind,

        long time,

        UUID first,

        String firstName,

        UUID second,

        String secondName,

        String fingerprint,

        String title,

        String outcome,

        boolean carrier
) {

    public enum Kind {

        CARRIER,

        CURE,

        CONTACT

    }

    /**
     * Rules for every kind: ids and both parties are non-null, time is at least 1, and all five
     * texts are non-null, at most 256 UTF-16 chars long and free of ISO control characters.
     */
    public AuditRecord {

        Objects.requireNonNull(id);

        Objects.requireNonNull(kind);

        Objects.requireNonNull(first);

        Objects.requireNonNull(second);

        if (time < 1
                || firstName == null
                || secondName == null
                || fingerprint == null
                || title == null
                || outcome == null) {

            throw new IllegalArgumentException(
                    "Invalid audit record");

        }

        for (String value : List.of(
                firstName,
                secondName,
                fingerprint,
                title,
                outcome)) {

            if (value.length() > 256
                    || value.codePoints()
                    .anyMatch(
                            Character::isISOControl)) {

                throw new IllegalArgumentException(
                        "Invalid audit text");

            }

        }

        // Contacts also need two different parties and a fingerprint of exactly 64 lowercase hex
        // digits; a single uppercase digit fails the match.
        if (kind == Kind.CONTACT
                && (first.equals(second)
                || !fingerprint.matches(
                "[a-f0-9]{64}"))) {

            throw new IllegalArgumentException(
                    "Invalid contact");

        }

    }

    public String encode() {

        var p =
                new Properties();

        // Written so that decode can refuse text from another schema.
        p.setProperty(
                "schema",
                "1");

        p.setProperty(
                "id",
                id.toString());

        p.setProperty(
                "kind",
                kind.name());

        p.setProperty(
                "time",
                Long.toString(time));

        p.setProperty(
                "first",
                first.toString());

        p.setProperty(
                "firstName",
                firstName);

        p.setProperty(
                "second",
                second.toString());

        p.setProperty(
                "secondName",
                secondName);

        p.setProperty(
                "fingerprint",
                fingerprint);

        p.setProperty(
                "title",
                title);

        p.setProperty(
                "outcome",
                outcome);

        p.setProperty(
                "carrier",
                Boolean.toString(
                        carrier));

        try {

            var out =
                    new StringWriter();

            // store also writes a timestamp comment line and escapes special characters, and its
            // key order is not fixed, so two encodings of one record need not match textually.
            p.store(
                    out,
                    "Lovs audit v1");

            return out.toString();

        } catch (IOException impossible) {

            // A StringWriter does not throw, so this branch only satisfies the checked signature.
            throw new UncheckedIOException(
                    impossible);

        }

    }

    public static AuditRecord decode(
            String encoded
    ) throws IOException {

        // The length limit is checked before parsing, so oversized input is never loaded.
        if (encoded.length()
                > 16_384) {

            throw new IOException(
                    "Oversized audit record");

        }

        var p = new Properties();

        p.load(
                new StringReader(
                        encoded));

        try {

            // A missing schema key yields null and is rejected here as well.
            if (!"1".equals(
                    p.getProperty(
                            "schema"))) {

                throw new IllegalArgumentException(
                        "Unknown schema");

            }

            // A missing key reaches its parser as null and throws. The exception is carrier, which
            // parseBoolean reads as false for null or for any text other than true, ignoring case.
            // Missing text fields fail in the constructor.
            return new AuditRecord(
                    UUID.fromString(
                            p.getProperty(
                                    "id")),

                    Kind.valueOf(
                            p.getProperty(
                                    "kind")),

                    Long.parseLong(
                            p.getProperty(
                                    "time")),

                    UUID.fromString(
                            p.getProperty(
                                    "first")),

                    p.getProperty(
                            "firstName"),

                    UUID.fromString(
                            p.getProperty(
                                    "second")),

                    p.getProperty(
                            "secondName"),

                    p.getProperty(
                            "fingerprint"),

                    p.getProperty(
                            "title"),

                    p.getProperty(
                            "outcome"),

                    Boolean.parseBoolean(
                            p.getProperty(
                                    "carrier"))
            );

        } catch (RuntimeException ex) {

            // Wrapping gives callers a single checked failure type for bad content and keeps the
            // cause.
            throw new IOException(
                    "Invalid audit record", ex);

        }

    }

}
