// Stand-in for Minecraft's ItemStack (an item id and a count): only what lovsplayer calls.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

    private final String item;
    private int count;

    public ItemStack(String item, int count) { this.item = item; this.count = count; }

    public boolean isEmpty() { return this == EMPTY || count <= 0 || "minecraft:air".equals(item); }
    @Override public String toString() { return count + " " + item; }
}
