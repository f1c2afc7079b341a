// Stand-in for Minecraft's FloatProvider: only what lovsplayer calls.
package net.minecraft.util.valueproviders;

public abstract class FloatProvider implements SampledFloat {
}
