// Stand-in for Minecraft's SampledFloat: only what lovsplayer calls.
package net.minecraft.util.valueproviders;

public interface SampledFloat {
}
