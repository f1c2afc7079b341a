/*
 * Immutable record of a downed player: who went down, who caused it, where they lie and which way
 * they face, plus the tick bounds for help. Its methods turn those fields into a position vector,
 * an expiry test, a whole-second countdown and a check of whether some actor may start helping at
 * a given tick.
 */
package pro.lordara.lovsplayer;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record DownedState(
        UUID victim,
        UUID killer,
        String dimension,
        double x,
        double y,
        double z,
        float yaw,
        long started,
        long clock,
        long expires,
        int animation
) {
    /**
     * 20 * 10 ticks, which is ten seconds at the standard 20 server ticks per second.
     */
    public static final int WINDOW = 20 * 10;

    /**
     * Same as the canonical constructor with animation set to 0.
     */
    public DownedState(
            UUID victim,
            UUID killer,
            String dimension,
            double x,
            double y,
            double z,
            float yaw,
            long started,
            long clock,
            long expires
    ) {
        this(victim, killer, dimension, x, y, z, yaw, started, clock, expires, 0);
    }

    /**
     * A null attacker or self-inflicted damage is not PvP; only a distinct, non-null attacker is.
     */
    public static boolean pvp(UUID victim, UUID attacker) {
        return attacker != null && !attacker.equals(victim);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public boolean expired(long tick) {
        return tick >= expires;
    }

    public int seconds(long tick) {
        // Adding 19 before dividing by 20 rounds the remaining ticks up to whole seconds, and the
        // result is clamped to 0..10. With expires 200: tick 180 leaves 20 ticks, giving 1; tick
        // 179 leaves 21, giving 2; tick 200 gives 0.
        return (int) Math.max(0, Math.min(10, (expires - tick + 19) / 20));
    }

    public boolean canActivate(
            UUID actor,
            long tick,
            boolean sameDimension,
            double distanceSquared,
            boolean clear,
            boolean busy
    ) {
        // Every check must pass: an actor who is not the victim, a tick in [started, expires), the
        // same dimension, a finite distance squared between 0 and 9 (three blocks), a clear path,
        // and an actor who is not busy. A NaN distance fails isFinite.
        return actor != null
                && !actor.equals(victim)
                && tick >= started
                && !expired(tick)
                && sameDimension
                && Double.isFinite(distanceSquared)
                && distanceSquared >= 0
                && distanceSquared <= 9
                && clear
                && !busy;
    }
}
