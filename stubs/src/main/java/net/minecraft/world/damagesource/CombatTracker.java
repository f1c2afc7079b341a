// Stand-in for Minecraft's CombatTracker: only what lovsplayer calls; keeps the recorded entries.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    public record Entry(DamageSource source, float damage) {}

    private final LivingEntity mob;
    private final List<Entry> entries = new ArrayList<>();

    public CombatTracker(LivingEntity mob) { this.mob = mob; }

    public void recordDamage(DamageSource source, float damage) { entries.add(new Entry(source, damage)); }
    public List<Entry> entries() { return entries; }
    public LivingEntity getMob() { return mob; }
    public void recheckStatus() { entries.clear(); }
}
