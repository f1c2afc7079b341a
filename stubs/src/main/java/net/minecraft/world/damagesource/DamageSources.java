// Stand-in for Minecraft's DamageSources: only what lovsplayer calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(key); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(key, entity); }
    /**
     * Returns a new source on each call; Minecraft returns one cached instance.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource inWall() { return source(DamageTypes.IN_WALL); }
    public DamageSource playerAttack(Player attacker) { return source(DamageTypes.PLAYER_ATTACK, attacker); }
}
