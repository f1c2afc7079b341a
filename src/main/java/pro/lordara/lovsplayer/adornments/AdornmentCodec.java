/*
 * Converts an adornment project between pretty JSON for files, compact JSON, and a shareable code
 * made of the prefix plus URL-safe unpadded Base64 of gzipped compact JSON. parse is the one way
 * back in: it accepts either form, unpacks codes, rejects deep nesting before Gson sees the text,
 * requires a top-level object with a version field, and validates the result. ADAPTER embeds the
 * code form in other Gson documents and falls back to an empty project instead of failing.
 */
package pro.lordara.lovsplayer.adornments;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class AdornmentCodec {
    public static final String PREFIX = "AOTDEC1:";
    public static final int MAX_JSON = 180_000;
    public static final int MAX_CODE = 24_000;

    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static String json(AdornmentProject p) { p.validate(); return PRETTY.toJson(p); }
    /**
     * Compact JSON without validation, so projects with equal fields give the same string.
     */
    public static String contentKey(AdornmentProject p) { return JSON.toJson(p); }
    /**
     * Deep copy by round trip; since it goes through parse, the copy is validated and an invalid
     * source throws.
     */
    public static AdornmentProject copy(AdornmentProject p) { return parse(JSON.toJson(p)); }

    public static String code(AdornmentProject p) {
        p.validate();
        byte[] raw = JSON.toJson(p).getBytes(StandardCharsets.UTF_8);
        // The raw size is checked before compressing, and the finished code is checked separately
        // against MAX_CODE because the gzip size cannot be known in advance.
        if (raw.length > MAX_JSON) throw new IllegalArgumentException("Проект слишком велик");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer, so the bytes are read only after this
            // block.
            try (GZIPOutputStream out = new GZIPOutputStream(bytes)) { out.write(raw); }
            String result = PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
            if (result.length() > MAX_CODE) throw new IllegalArgumentException("Код проекта слишком велик");
            return result;
        } catch (IOException e) { throw new IllegalArgumentException("Не удалось упаковать проект", e); }
    }

    public static AdornmentProject parse(String input) {
        if (input == null || input.length() > MAX_JSON) throw new IllegalArgumentException("Файл слишком велик");
        String raw = input.strip();
        if (raw.startsWith(PREFIX)) {
            if (raw.length() > MAX_CODE) throw new IllegalArgumentException("Код слишком велик");
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(raw.substring(PREFIX.length()))))) {
                // Reading one byte past the cap detects oversized output without inflating all of
                // it; this size error and any Base64 error are both rewrapped below as a corrupted
                // code.
                byte[] bytes = in.readNBytes(MAX_JSON + 1);
                if (bytes.length > MAX_JSON) throw new IllegalArgumentException("Распакованный проект слишком велик");
                raw = new String(bytes, StandardCharsets.UTF_8);
            } catch (IOException | IllegalArgumentException e) { throw new IllegalArgumentException("Повреждённый код украшения", e); }
        }

        // Counts bracket nesting outside string literals, skipping escaped characters, and rejects
        // more than 12 levels; for {"a":[{}]} the depth peaks at 3.
        int depth = 0; boolean quoted = false, escape = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (escape) escape = false;
            else if (quoted && c == '\\') escape = true;
            else if (c == '"') quoted = !quoted;
            else if (!quoted) {
                if (c == '{' || c == '[') if (++depth > 12) throw new IllegalArgumentException("Слишком сложная структура проекта");
                if (c == '}' || c == ']') depth--;
            }
        }

        try {
            JsonElement tree = JsonParser.parseString(raw);
            if (!tree.isJsonObject() || !tree.getAsJsonObject().has("version")) throw new IllegalArgumentException("Это не файл украшений");
            AdornmentProject p = JSON.fromJson(tree, AdornmentProject.class);
            p.validate();
            return p;
        } catch (JsonParseException e) { throw new IllegalArgumentException("Повреждённый файл украшений", e); }
    }

    public static final TypeAdapter<AdornmentProject> ADAPTER = new TypeAdapter<>() {
        @Override public void write(JsonWriter out, AdornmentProject p) throws IOException {
            // A project with no rigs is written as JSON null, which read turns back into a fresh
            // empty project.
            if (p == null || p.rigs.isEmpty()) out.nullValue(); else out.value(code(p));
        }
        @Override public AdornmentProject read(JsonReader in) throws IOException {
            JsonElement element = JsonParser.parseReader(in);
            if (element.isJsonNull()) return new AdornmentProject();
            // A string is read as a code or as embedded JSON, and an object is re-serialized and
            // parsed; any failure yields an empty project rather than breaking the enclosing
            // document.
            try { return parse(element.isJsonPrimitive() ? element.getAsString() : element.toString()); }
            catch (RuntimeException e) { return new AdornmentProject(); }
        }
    };

    private AdornmentCodec() {}
}
