// Stand-in for Minecraft's PlayerModelPart: only what lovsplayer calls.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    CAPE(0), JACKET(1), LEFT_SLEEVE(2), RIGHT_SLEEVE(3),
    LEFT_PANTS_LEG(4), RIGHT_PANTS_LEG(5), HAT(6);

    private final int bit;

    PlayerModelPart(int bit) { this.bit = bit; }

    public int getMask() { return 1 << bit; }
}
