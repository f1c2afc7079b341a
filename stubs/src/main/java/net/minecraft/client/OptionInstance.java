// Stand-in for Minecraft's OptionInstance: only what lovsplayer calls.
package net.minecraft.client;

/** One option value. */
public class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }
}
