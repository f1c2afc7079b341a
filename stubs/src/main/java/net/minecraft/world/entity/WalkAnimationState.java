// Stand-in for Minecraft's WalkAnimationState: only what lovsplayer calls.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld, speed, position;

    public float speed(float partial) { return Mth.lerp(partial, speedOld, speed); }
    public float position(float partial) { return position - speed * (1.0f - partial); }
}
