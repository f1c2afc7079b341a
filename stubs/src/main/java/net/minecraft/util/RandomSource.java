// Stand-in for Minecraft's RandomSource: only what lovsplayer calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        Random r = new Random();
        return new RandomSource() {
            @Override public boolean nextBoolean() { return r.nextBoolean(); }
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
        };
    }

    boolean nextBoolean();
    int nextInt(int bound);
}
