// Stand-in for Minecraft's DeltaTracker: only what lovsplayer calls.
package net.minecraft.client;

/** The frame's partial tick; the host sets it per frame. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    class Timer implements DeltaTracker {
        public float partialTick;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    }
}
