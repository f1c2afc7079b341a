// Stand-in for Minecraft's CombatTracker: only what lovsplayer calls; keeps the recorded entries.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

public class CombatTracker {
    public record Entry(DamageSource source, float damage) {}

    private final List<Entry> entries = new ArrayList<>();

    public void recordDamage(DamageSource source, float damage) { entries.add(new Entry(source, damage)); }
    public List<Entry> entries() { return entries; }
}
