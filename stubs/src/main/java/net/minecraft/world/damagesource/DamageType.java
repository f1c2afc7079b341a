// Stand-in for Minecraft's DamageType: only what lovsplayer calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) { this(msgId, 0.0f); }
}
