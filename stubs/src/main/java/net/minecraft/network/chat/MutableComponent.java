// Stand-in for Minecraft's MutableComponent: only what lovsplayer calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

/** A literal (text set) or translatable (key set) component with its siblings appended after it. */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String text, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    public MutableComponent withStyle(UnaryOperator<Style> op) { style = op.apply(style); return this; }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(contents());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /** A literal's text; a translatable's entry from Language with %s / %n$s filled, or the key followed by its arguments. */
    private String contents() {
        if (key == null) return text;
        Language lang = Language.getInstance();
        // Minecraft formats a missing key as itself, appending no arguments as this does.
        if (!lang.has(key)) {
            if (args.length == 0) return key;
            StringBuilder sb = new StringBuilder(key);
            for (Object a : args) sb.append(' ').append(argString(a));
            return sb.toString();
        }
        String format = lang.getOrDefault(key);
        Matcher m = FORMAT.matcher(format);
        StringBuilder sb = new StringBuilder();
        int next = 0, last = 0;
        while (m.find()) {
            sb.append(format, last, m.start());
            last = m.end();
            // Any letter acts as s here; Minecraft allows only %s and %%, else showing the entry
            // unfilled.
            String conv = m.group(2);
            if ("%".equals(conv)) { sb.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // Out of range: skipped here; Minecraft shows the entry unfilled.
            if (index >= 0 && index < args.length) sb.append(argString(args[index]));
        }
        return sb.append(format.substring(last)).toString();
    }

    private static String argString(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }

    /**
     * Style is ignored here; Minecraft also compares it.
     */
    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && Objects.equals(m.text, text)
            && Objects.equals(m.key, key) && Arrays.equals(m.args, args) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), siblings); }
    @Override public String toString() { return key == null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
