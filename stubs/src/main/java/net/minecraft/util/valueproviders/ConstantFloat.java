// Stand-in for Minecraft's ConstantFloat: only what lovsplayer calls.
package net.minecraft.util.valueproviders;

public class ConstantFloat extends FloatProvider {
    private final float value;

    private ConstantFloat(float value) { this.value = value; }

    public static ConstantFloat of(float value) { return new ConstantFloat(value); }

    @Override public String toString() { return Float.toString(value); }
}
