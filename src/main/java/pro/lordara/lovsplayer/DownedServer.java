/*
 * Replaces a qualifying player-versus-player death with a timed downed state. The death is
 * cancelled and the victim is held at 1 health in a swimming pose, with the killer's UUID stored
 * as a marker in persistent data. Each server tick keeps downed players pinned and sinking and
 * broadcasts their state, until a help attempt revives them or the run ends with a real death from
 * the original source. If the victim disconnects or the server stops, the death is deferred: the
 * marker stays, and after the next login the player is killed once their chunk and its entities
 * are loaded. The static maps are shared by every event handler, and the handlers block damage and
 * healing while a player is active.
 */
package pro.lordara.lovsplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.HelpAnimations;

@EventBusSubscriber(modid = "lovsplayer")
public final class DownedServer {
    /**
     * This is the persistent-data key for the killer's UUID. If it is still present at login, a
     * death is still owed.
     */
    private static final String MARKER = "lovsplayer_downed_killer";

    /**
     * Holds one downed player: their pose, gravity, physics and yaw to restore later, the help
     * attempt, and the spot to return to after a failed help.
     */
    private static final class Run {
        final ServerPlayer player; final DamageSource source; final long started;
        final Pose oldPose; final boolean noGravity; final boolean noPhysics; final float yaw;
        final String dimension; final int animation; Vec3 waiting;
        /**
         * `lastAttempt` starts at -100, so the first `activate` always passes the 10-tick
         * throttle.
         */
        long lastAttempt = -100; final HelpAttempt help;
        Run(ServerPlayer player, DamageSource source, long now) {
            this.player = player; this.source = source; started = now; oldPose = player.getForcedPose();
            noGravity = player.isNoGravity(); noPhysics = player.noPhysics; yaw = player.getYRot();
            dimension = player.level().dimension().location().toString();
            animation = HelpAnimations.first().action();
            // The help attempt gets a deadline DownedState.WINDOW after the start, the same value
            // `state` reports as `started + DownedState.WINDOW`.
            help = new HelpAttempt(now + DownedState.WINDOW);
        }
        /**
         * `source.getEntity()` is never null here, because a Run is only created when the source
         * entity is a ServerPlayer.
         */
        DownedState state(long now) { return new DownedState(player.getUUID(), source.getEntity().getUUID(), dimension,
                player.getX(), player.getY(), player.getZ(), yaw, started, now,
                started + DownedState.WINDOW, animation); }
    }

    /**
     * RUNS holds players who are downed now. PENDING_DEATHS holds players who logged in with a
     * marker and are waiting for their death to be completed.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    private static final Map<UUID, ServerPlayer> PENDING_DEATHS = new HashMap<>();
    /**
     * While a player is here, `death` ignores them, so the real death started by `finalDeath` is
     * not cancelled.
     */
    private static final Set<UUID> FINALIZING = new HashSet<>();

    /** Whether the player is downed or waiting for a deferred death. */
    public static boolean active(UUID player) { return RUNS.containsKey(player) || PENDING_DEATHS.containsKey(player); }
    public static boolean any() { return !RUNS.isEmpty() || !PENDING_DEATHS.isEmpty(); }

    /**
     * Every run is timed on overworld game time, so players in any dimension share one clock.
     */
    private static long now(ServerPlayer player) { return player.server.overworld().getGameTime(); }
    private static void send(ServerPlayer player, DownedState state) {
        PacketDistributor.sendToPlayer(player, new Network.Update("downed", Clip.JSON.toJson(state))); }
    private static void publish(Run run) {
        Network.Update packet = new Network.Update("downed", Clip.JSON.toJson(run.state(now(run.player))));
        for (ServerPlayer target : run.player.server.getPlayerList().getPlayers())
            if (target.level() == run.player.level()) PacketDistributor.sendToPlayer(target, packet);
    }

    /**
     * Lowest priority, so this runs after the other handlers of the death event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || FINALIZING.contains(player.getUUID())) return;
        // A player who is already downed or owed a death cannot die by other means: the death is
        // cancelled and health reset to 1.
        if (active(player.getUUID())) { event.setCanceled(true); player.setHealth(1); return; }
        // Only kills by another player that `DownedState.pvp` accepts, on non-spectators, start a
        // run; other deaths go ahead.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)
                || !DownedState.pvp(player.getUUID(), killer.getUUID()) || player.isSpectator()) return;

        InteractionServer.remove(player);
        Run run = new Run(player, event.getSource(), now(player));
        RUNS.put(player.getUUID(), run); event.setCanceled(true); player.setHealth(1);
        player.deathTime = 0; player.stopUsingItem(); player.stopRiding();
        if (player.isSleeping()) player.stopSleepInBed(true, true);
        player.closeContainer(); player.setForcedPose(Pose.SWIMMING); player.setPose(Pose.SWIMMING);
        player.setNoGravity(false); player.noPhysics = false;
        player.setDeltaMovement(Vec3.ZERO); player.setSprinting(false);
        // The marker is written at once, so a disconnect before the run ends still leads to death
        // after the next login.
        player.getPersistentData().putUUID(MARKER, killer.getUUID());
        // Teleporting to the player's own position with pitch 0 resyncs the client to the locked
        // rotation.
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), run.yaw, 0);
        publish(run);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (!any()) return;
        // Cancels all damage to active players. It also cancels damage from an active player when
        // the direct entity is that player; damage they cause through another entity, such as a
        // projectile, is not blocked here.
        if (active(event.getEntity().getUUID()) || event.getSource().getEntity() != null
                && event.getSource().getDirectEntity() == event.getSource().getEntity()
                && active(event.getSource().getEntity().getUUID())) event.setCanceled(true);
    }

    /** Downed players cannot heal. */
    @SubscribeEvent
    public static void heal(LivingHealEvent event) {
        if (any() && active(event.getEntity().getUUID())) event.setCanceled(true);
    }

    public static void activate(ServerPlayer helper, int downedId) {
        // `downedId` is an entity id looked up in the helper's own level.
        if (!(helper.level().getEntity(downedId) instanceof ServerPlayer victim)) return;
        Run run = RUNS.get(victim.getUUID()); if (run == null || run.help.running()) return;
        long now = now(helper); DownedState state = run.state(now);
        // Dead, spectating or downed helpers are refused, as is anything
        // `DownedState.canActivate` rejects given level, distance, line of sight and reservation.
        if (!helper.isAlive() || helper.isSpectator() || active(helper.getUUID())
                || !state.canActivate(helper.getUUID(), now, helper.level() == victim.level(),
                helper.distanceToSqr(victim), helper.hasLineOfSight(victim),
                InteractionServer.reserved(helper.getUUID()))) return;
        // Each downed player gets at most one attempt per 10 ticks, counted across all helpers.
        if (now - run.lastAttempt < 10) return; run.lastAttempt = now;

        HelpFavorite favorite = HelpFavoriteServer.get(helper);
        AnimationBundle bundle = HelpFavoriteServer.selected(helper);
        if (bundle == null) {
            // Shown in the action bar: one message if no favourite is chosen, another if the
            // chosen one is unavailable.
            helper.displayClientMessage(Component.translatable(
                    !favorite.selected() ? "lovsplayer.help.helper_none"
                            : "lovsplayer.help.unavailable", favorite.name()), true); return;
        }
        // The current position is saved so a failed help can teleport the player back.
        run.waiting = victim.position();
        UUID session = InteractionServer.startHelp(helper, victim, bundle.action(), run.yaw, now);
        // When the attempt starts, this sends the same `downed_end` update that `restore` sends.
        if (run.help.begin(session, now)) PacketDistributor.sendToAllPlayers(new Network.Update("downed_end",
                Clip.JSON.toJson(victim.getUUID())));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Pending deaths are handled first, even on ticks with no active run.
        if (!any()) return; resumeDeaths();
        long now = event.getServer().overworld().getGameTime();
        // Iterates a copy, because `finish`, `deferDeath` and `helpFinished` remove entries from
        // RUNS during the loop.
        for (Run run : List.copyOf(RUNS.values())) {
            ServerPlayer player = run.player;
            if (disconnected(player)) { deferDeath(run); continue; }
            if (!player.level().dimension().location().toString().equals(run.dimension)
                    || player.isRemoved()) { finish(run); continue; }
            if (run.help.running()) {
                // If the interaction session vanished without a finish call, it counts as a failed
                // help.
                if (InteractionServer.session(player.getUUID()) == null) { helpFinished(player, run.help.session(), false); continue; }
                // During help, only health, item use and fall distance are held; position and
                // rotation are left to the interaction.
                player.setHealth(1); player.stopUsingItem(); player.fallDistance = 0; continue;
            }
            if (run.help.expired(now)) { finish(run); continue; }
            player.setHealth(1); player.stopUsingItem(); player.setDeltaMovement(Vec3.ZERO);
            player.setYRot(run.yaw); player.yBodyRot = run.yaw; player.setYHeadRot(run.yaw);
            player.setXRot(0); player.fallDistance = 0;
            if (run.source.getEntity() instanceof ServerPlayer killer) player.setLastHurtByPlayer(killer);
            // A small downward move every tick keeps the downed body settled on the ground.
            player.move(MoverType.SELF, new Vec3(0, -0.35, 0));
            // The state is broadcast on even ticks only.
            if (now % 2 == 0) publish(run);
        }
    }

    private static void finish(Run run) {
        if (disconnected(run.player)) { deferDeath(run); return; }
        ServerPlayer player = run.player;
        // The null check makes a second `finish` for the same run do nothing.
        if (RUNS.remove(player.getUUID()) == null) return;
        InteractionServer.remove(player); restore(run); finalDeath(player, run.source);
    }

    private static void restore(Run run) { restore(run, true); }

    private static void restore(Run run, boolean clearDeathMarker) {
        ServerPlayer player = run.player;
        // `deferDeath` passes false so the marker survives the disconnect.
        if (clearDeathMarker) player.getPersistentData().remove(MARKER);
        // If no pose was forced before, the forced pose is cleared and the player stands.
        player.setForcedPose(run.oldPose); player.setPose(run.oldPose == null ? Pose.STANDING : run.oldPose);
        player.setNoGravity(run.noGravity); player.noPhysics = run.noPhysics;
        player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0;
        PacketDistributor.sendToAllPlayers(new Network.Update("downed_end", Clip.JSON.toJson(player.getUUID())));
    }

    private static boolean disconnected(ServerPlayer player) {
        return player.hasDisconnected() || player.isRemoved() || !player.connection.isAcceptingMessages();
    }

    private static void deferDeath(Run run) {
        ServerPlayer player = run.player;
        if (RUNS.remove(player.getUUID()) == null) return;
        InteractionServer.remove(player); restore(run, false);
        // Health stays at 1 while the player is offline; the death is completed after the next
        // login by `resumeDeaths`.
        player.setHealth(1); player.deathTime = 0;
    }

    static boolean completePendingDeath(CompoundTag data, boolean canFinalize, Consumer<UUID> die) {
        // Returns false and leaves the tag unchanged when finalizing is not allowed or no marker
        // is set. Otherwise it removes the marker before calling `die`, so each marker leads to at
        // most one death.
        if (!canFinalize || !data.hasUUID(MARKER)) return false;
        UUID killer = data.getUUID(MARKER); data.remove(MARKER); die.accept(killer); return true;
    }

    private static void resumeDeaths() {
        for (ServerPlayer stored : List.copyOf(PENDING_DEATHS.values())) {
            // Stale entries are dropped: the player has disconnected, or the player list now holds
            // a different ServerPlayer for that UUID.
            if (disconnected(stored) || stored.server.getPlayerList().getPlayer(stored.getUUID()) != stored) {
                PENDING_DEATHS.remove(stored.getUUID());
                continue;
            }
            // Until the chunk and its entities are loaded, the marker stays and the check repeats
            // next tick.
            boolean loaded = stored.serverLevel().hasChunkAt(stored.blockPosition())
                    && stored.serverLevel().areEntitiesLoaded(stored.chunkPosition().toLong());
            completePendingDeath(stored.getPersistentData(), loaded, killerId -> {
                PENDING_DEATHS.remove(stored.getUUID());
                ServerPlayer killer = stored.server.getPlayerList().getPlayer(killerId);
                // If the killer is offline, a generic kill source is used instead of a player
                // attack.
                finalDeath(stored, killer == null ? stored.damageSources().genericKill()
                        : stored.damageSources().playerAttack(killer));
            });
        }
    }

    static void helpFinished(ServerPlayer player, UUID session, boolean success) {
        Run run = RUNS.get(player.getUUID()); if (run == null) return;
        if (disconnected(player)) { deferDeath(run); return; }
        HelpAttempt.Result result = run.help.finish(session, success, now(player));
        // IGNORED outcomes, such as a result for another session, change nothing.
        if (result == HelpAttempt.Result.IGNORED) return;
        if (result == HelpAttempt.Result.RECOVERED) {
            // On recovery the marker is cleared and health becomes 4, or the maximum health if
            // that is lower.
            RUNS.remove(player.getUUID()); restore(run); player.deathTime = 0;
            player.setHealth(Math.min(4, player.getMaxHealth()));
            player.displayClientMessage(Component.translatable("lovsplayer.help.recovered"), true);
            return;
        }
        // A failed help inside the window puts the player back into the downed state at the saved
        // spot.
        if (result == HelpAttempt.Result.EXPIRED || player.isRemoved()
                || !player.level().dimension().location().toString().equals(run.dimension)) { finish(run); return; }
        if (run.waiting != null) player.connection.teleport(run.waiting.x, run.waiting.y, run.waiting.z, run.yaw, 0);
        player.setForcedPose(Pose.SWIMMING); player.setPose(Pose.SWIMMING);
        player.setNoGravity(false); player.noPhysics = false; publish(run);
    }

    private static void finalDeath(ServerPlayer player, DamageSource source) {
        // FINALIZING makes `death` return early, so this `die` call is not cancelled.
        FINALIZING.add(player.getUUID());
        try {
            if (source.getEntity() instanceof ServerPlayer killer) player.setLastHurtByPlayer(killer);
            // The source is recorded in the combat tracker with 1 damage before health drops to 0
            // and `die` runs.
            player.getCombatTracker().recordDamage(source, 1); player.setHealth(0); player.die(source);
        } finally { FINALIZING.remove(player.getUUID()); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // On logout the pending entry is dropped and any run is deferred. A marker left behind
        // queues the player again at the next login.
        UUID id = event.getEntity().getUUID(); PENDING_DEATHS.remove(id);
        Run run = RUNS.get(id); if (run != null) deferDeath(run);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension ends the run with the final death.
        Run run = RUNS.get(event.getEntity().getUUID()); if (run != null) finish(run); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A marker at login means a death is owed: the player is reset to an upright, grounded
        // state at 1 health and queued.
        if (player.getPersistentData().hasUUID(MARKER)) {
            player.setForcedPose(null); player.setPose(Pose.STANDING);
            player.setNoGravity(false); player.noPhysics = false;
            player.setHealth(1); player.deathTime = 0; player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0;
            PENDING_DEATHS.put(player.getUUID(), player);
        }
        // The joining player is sent every downed player in the same level whose help is not
        // running.
        for (Run run : RUNS.values()) if (!run.help.running() && run.player.level() == player.level()) send(player, run.state(now(player)));
    }
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Run run = RUNS.get(event.getTarget().getUUID());
        // A player who starts tracking a downed player receives that player's current state,
        // unless help is running.
        if (run != null && !run.help.running()) send(player, run.state(now(player)));
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // Each run is deferred so its marker stays in the player's saved data; then all maps are
        // emptied.
        for (Run run : List.copyOf(RUNS.values())) deferDeath(run);
        RUNS.clear(); PENDING_DEATHS.clear(); FINALIZING.clear();
    }

    private DownedServer() {}
}
