// Stand-in for Minecraft's block-state Property: only what lovsplayer and the host use.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    public Class<T> getValueClass() { return clazz; }
    @Override public String toString() { return name; }
}
