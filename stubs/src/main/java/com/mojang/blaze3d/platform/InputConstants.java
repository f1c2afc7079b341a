// Stand-in for Minecraft's InputConstants: only what lovsplayer calls.
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Key codes and names ("key.keyboard.v", "key.mouse.left") with the names the game shows, and the key-down query on a window. */
public class InputConstants {
    public static final int KEY_V = 86;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("space", 32), Map.entry("apostrophe", 39), Map.entry("comma", 44),
            Map.entry("minus", 45), Map.entry("period", 46), Map.entry("slash", 47),
            Map.entry("semicolon", 59), Map.entry("equal", 61), Map.entry("left.bracket", 91),
            Map.entry("backslash", 92), Map.entry("right.bracket", 93), Map.entry("grave.accent", 96),
            Map.entry("escape", 256), Map.entry("enter", 257), Map.entry("tab", 258),
            Map.entry("backspace", 259), Map.entry("insert", 260), Map.entry("delete", 261),
            Map.entry("right", 262), Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265),
            Map.entry("page.up", 266), Map.entry("page.down", 267), Map.entry("home", 268), Map.entry("end", 269),
            Map.entry("caps.lock", 280), Map.entry("left.shift", 340), Map.entry("left.control", 341),
            Map.entry("left.alt", 342), Map.entry("right.shift", 344), Map.entry("right.control", 345),
            Map.entry("right.alt", 346));

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;

        Type(String prefix) { this.prefix = prefix; }

        public Key getOrCreate(int value) {
            return new Key(prefix + "." + name(this, value), this, value);
        }

        private static String name(Type type, int value) {
            if (value < 0) return "unknown";
            if (type == MOUSE) return value == 0 ? "left" : value == 1 ? "right" : value == 2 ? "middle" : String.valueOf(value + 1);
            if (type == SCANCODE) return String.valueOf(value);
            if (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9') return String.valueOf((char) value).toLowerCase(Locale.ROOT);
            if (value >= 290 && value <= 314) return "f" + (value - 289);
            for (var e : NAMED.entrySet()) if (e.getValue() == value) return e.getKey();
            return String.valueOf(value);
        }
    }

    public record Key(String name, Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }

        /** What the game shows in en_us: a printable key's character (GLFW's key name), else the language's name for it. */
        public Component getDisplayName() {
            if (value < 0) return Component.literal("Not Bound");
            // Gives literal en_us text; printable keys use their own character, where the game
            // asks GLFW for the key name or uses a translatable component.
            if (type == Type.KEYSYM && value > 32 && value < 127) return Component.literal(String.valueOf((char) value));
            String rest = name.substring(type.prefix.length() + 1);
            if (type == Type.MOUSE) return Component.literal(value < 3 ? words(rest) + " Button" : "Button " + rest);
            return Component.literal(words(value >= 262 && value <= 265 ? rest + ".arrow" : rest));
        }

        /** "left.shift" as "Left Shift". */
        private static String words(String dotted) {
            StringBuilder out = new StringBuilder();
            for (String word : dotted.split("\\."))
                out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            return out.toString();
        }
    }

    /** Parses a key name as options.txt stores it; unknown names throw IllegalArgumentException. */
    public static Key getKey(String name) {
        if (name.startsWith("key.mouse.")) {
            String rest = name.substring("key.mouse.".length());
            int value = switch (rest) {
                case "left" -> 0;
                case "right" -> 1;
                case "middle" -> 2;
                default -> parse(rest, name) - 1;
            };
            return Type.MOUSE.getOrCreate(value);
        }
        if (name.startsWith("key.keyboard.")) {
            String rest = name.substring("key.keyboard.".length());
            if (rest.equals("unknown")) return UNKNOWN;
            if (rest.length() == 1 && Character.isLetterOrDigit(rest.charAt(0)))
                return Type.KEYSYM.getOrCreate(Character.toUpperCase(rest.charAt(0)));
            if (rest.matches("f\\d+")) return Type.KEYSYM.getOrCreate(289 + parse(rest.substring(1), name));
            Integer named = NAMED.get(rest);
            if (named != null) return Type.KEYSYM.getOrCreate(named);
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    private static int parse(String digits, String name) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Unknown key name: " + name);
        }
    }

    /** Whether the keyboard key is held on the window with this handle (the window's key state). */
    public static boolean isKeyDown(long window, int key) {
        // Reads the key set that the host filled on a Window in this stub, where the game queries
        // GLFW; an unknown handle gives false.
        Window w = Window.byHandle(window);
        return w != null && w.isKeyDown(key);
    }
}
