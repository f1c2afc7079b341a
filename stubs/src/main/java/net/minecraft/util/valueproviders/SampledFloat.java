// Stand-in for Minecraft's SampledFloat: only what lovsplayer calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public interface SampledFloat {
    float sample(RandomSource random);
}
