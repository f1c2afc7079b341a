// Stand-in for Minecraft's Component: only what lovsplayer calls.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text: this component's own text followed by that of its siblings. */
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
