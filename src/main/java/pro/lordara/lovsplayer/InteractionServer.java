/*
 * Runs the server side of two-player interactions: invitations that need consent, timed animated
 * scenes, affection and shared-sleep playback, help scenes for downed players, "together"
 * sessions, and a surprise variant that skips the invitation. Client commands enter through
 * command(), which throttles, checks distance, relationship and unlock rules, and records an
 * invite in the consent book. Accepting an invite calls start(), which builds a SessionState plus
 * a Running entry keyed by the invite id. The server tick handler then expires invites and
 * advances every running session, pins participants to computed positions and publishes state to
 * viewers in the same level. stop() removes the entry, restores each player's saved gravity and
 * physics flags, moves players to a free exit spot and notifies everyone, and logout, dimension
 * change, damage and server shutdown all lead to the same cleanup.
 */
package pro.lordara.lovsplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.BedSceneOrigin;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.SceneAlignment;
import pro.lordara.lovsplayer.anim.SceneTransition;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.relationships.AffectionAnimations;
import pro.lordara.lovsplayer.relationships.AffectionPlayback;
import pro.lordara.lovsplayer.relationships.AffectionRig;
import pro.lordara.lovsplayer.relationships.RelationshipServer;
import pro.lordara.lovsplayer.relationships.Relationships;
import pro.lordara.lovsplayer.sleep.SleepBed;
import pro.lordara.lovsplayer.sleep.SleepPlayback;
import pro.lordara.lovsplayer.sleep.SleepTogetherAnimation;

/**
 * Static event-bus subscriber holding all interaction state in static maps. Every entry point is a
 * static method, so calls from command handlers and from event callbacks share the same maps.
 * There is no locking, so the code relies on these callers all running on the server thread.
 */
@EventBusSubscriber(modid = "lovsplayer")
public final class InteractionServer {

    /**
     * Consent book shared by invitations and running sessions. reserved(player) yields the UUID of
     * whatever the player is tied to. That UUID is either a pending invite id or a session id,
     * because sessions reuse the invite id as state.id, so the same value is used as the key into
     * RUNNING.
     */
    private static final ConsentBook CONSENT = new ConsentBook();
    /**
     * Running sessions keyed by session id. A LinkedHashMap is used so the tick handler visits
     * sessions in the order they started.
     */
    private static final Map<UUID, Running> RUNNING = new LinkedHashMap<>();
    /**
     * Game tick of each player's last invite, prank or sleep offer, used for a 10-tick throttle.
     * The timestamp is written before the other checks run, so a rejected attempt still restarts
     * the wait. The -100 default lets a player's first command always pass.
     */
    private static final Map<UUID, Long> LAST_COMMAND = new HashMap<>();
    /**
     * Bed foot position picked in offerSleep, keyed by invite id. startSleep consumes it, and a
     * decline or cancelInvite removes it, so each offer's bed is used at most once.
     */
    private static final Map<UUID, BlockPos> SLEEP_OFFERS = new HashMap<>();

    // Player state captured at session start and restored when the session ends.
    private record Saved(ServerPlayer player, ResourceKey<Level> dimension, Vec3 position,
                         float yaw, float pitch, boolean noGravity, boolean noPhysics) {}

    /**
     * Server-only bookkeeping kept alongside the SessionState that is sent to clients.
     */
    private static final class Running {
        SessionState state;
        /**
         * Captured player states in slot order: initiator first, then recipient (helper then
         * victim for help scenes). stop() relies on index 1 being the victim, and sleepReserved
         * uses the first entry's level.
         */
        List<Saved> saved = new ArrayList<>();
        /**
         * Tick at which the session was registered. Used for the maximumTicks cut-off and for the
         * duration passed to RelationshipServer.finished.
         */
        long born;
        /**
         * Tick of the last touch start, drag or release. Drags closer than 3 ticks apart are
         * dropped, and an active touch is released once more than 12 ticks pass without an update.
         */
        long lastTouch;
        /**
         * Tick of the last pet command. While paused, the pet only counts if it arrived within the
         * last 6 ticks.
         */
        long lastPet;
        /**
         * Tick of the last publish. Periodic broadcasts compare against it, so most kinds of
         * session send at most every 4 ticks unless something changed.
         */
        long lastUpdate;
        boolean petDown;
        /**
         * Set once the pair has spent 100 ticks in the SLEEP phase. stop() grants relationship
         * credit for a sleep session only when this is set.
         */
        boolean slept;
        /**
         * Affection style index recorded after 20 ticks in the HOLD phase. The value -1 means that
         * point was never reached, and stop() then skips relationship credit.
         */
        int affectionMoment = -1;
        TogetherServer.Run together;
        SleepBed sleepBed;
        TouchContact contact;
    }

    /**
     * A player is locked while downed, or while a running session reports that it controls their
     * movement. A player who only has a pending invite is reserved but has no RUNNING entry, so
     * they are not locked.
     */
    public static boolean locked(UUID player) {
        if (DownedServer.active(player)) {
            return true;
        }
        UUID session = CONSENT.reserved(player);
        Running run = session == null ? null : RUNNING.get(session);
        return run != null && run.state.controlsMovement(player);
    }

    /**
     * True for pending invites as well as running sessions, unlike locked() and session().
     */
    public static boolean reserved(UUID player) {
        return CONSENT.reserved(player) != null;
    }

    public static boolean hasSessions() {
        return !RUNNING.isEmpty();
    }

    /**
     * True while anyone is downed, any session runs, or any invite is pending.
     */
    public static boolean busy() {
        return DownedServer.any() || hasSessions() || CONSENT.hasInvitations();
    }

    /**
     * Resolves the player's reservation to the running state. Returns null when the player is
     * unreserved or only has an invite.
     */
    public static SessionState session(UUID player) {
        UUID session = CONSENT.reserved(player);
        Running run = session == null ? null : RUNNING.get(session);
        return run == null ? null : run.state;
    }

    /**
     * True only for the recipient of a running action-5 session.
     */
    public static boolean walkingLook(UUID player) {
        UUID session = CONSENT.reserved(player);
        Running run = session == null ? null : RUNNING.get(session);
        return run != null && run.state.action == 5 && run.state.recipient().id.equals(player);
    }

    /**
     * Every timestamp uses the overworld's game time, so ticks compare consistently even if the
     * two players are in different dimensions. The tick handler reads the same clock.
     */
    private static long now(ServerPlayer player) {
        return player.server.overworld().getGameTime();
    }

    /**
     * Game tick before which a player may not take part in another prank, set 200 ticks ahead for
     * both players after a prank starts.
     */
    private static final Map<UUID, Long> PRANK_COOLDOWN = new HashMap<>();

    /**
     * Null-safe. An offline player looked up by UUID arrives here as null and counts as
     * unavailable, so callers can pass lookups straight in.
     */
    private static boolean available(ServerPlayer player) {
        return player != null && player.isAlive() && !DownedServer.active(player.getUUID()) && !player.isSpectator()
                && !player.isSleeping() && !player.isPassenger() && !player.isFallFlying() && !player.isSwimming();
    }

    /**
     * Both players must be available, in the same level object, within distance and in line of
     * sight. The squared comparison avoids a square root: for a distance of 4 the limit is 16, so
     * a gap of 4.1 blocks (16.81 squared) fails.
     */
    private static boolean nearby(ServerPlayer first, ServerPlayer second, double distance) {
        return available(first) && available(second) && first.level() == second.level()
                && first.distanceToSqr(second) <= distance * distance && first.hasLineOfSight(second);
    }

    /**
     * Shows the translation key under the "lovsplayer." prefix in the action bar. The true flag is
     * the overlay flag. Offline players are skipped.
     */
    private static void message(ServerPlayer player, String key) {
        if (player != null) {
            player.displayClientMessage(Component.translatable("lovsplayer." + key), true);
        }
    }

    /**
     * Serializes the payload with Clip.JSON into a Network.Update tagged with kind, so clients can
     * dispatch on the tag. A null player is ignored.
     */
    private static void send(ServerPlayer player, String kind, Object payload) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new Network.Update(kind, Clip.JSON.toJson(payload)));
        }
    }

    /**
     * The audit hook always runs first. The packet goes only to players whose level is the
     * initiator's level, and when the initiator is offline nothing is sent at all. The state is
     * serialized once and reused for every viewer.
     */
    private static void publish(MinecraftServer server, SessionState state) {
        HelpAudit.entering(state);
        ServerPlayer actor = server.getPlayerList().getPlayer(state.initiator().id);
        if (actor == null) {
            return;
        }
        Network.Update packet = new Network.Update("session", Clip.JSON.toJson(state));
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer.level() == actor.level()) {
                PacketDistributor.sendToPlayer(viewer, packet);
            }
        }
    }

    /**
     * Dispatches client commands by op code. Ops 13 and 11 are handled before the downed check, so
     * downed players can still use them; op 10 comes after it. Op 0 creates invites, op 3 stops,
     * ops 1 and 2 answer invites, and the rest act on the running session named by the token.
     * Every branch returns, so only one op is handled per call.
     */
    public static void command(ServerPlayer sender, Network.Command command) {
        if (command.op() == Network.RELATION) {
            RelationshipServer.command(sender, command);
            return;
        }
        if (command.op() == Network.HELP_FAVORITE) {
            HelpFavoriteServer.select(sender, command.value(), command.target());
            return;
        }
        if (DownedServer.active(sender.getUUID())) {
            return;
        }
        if (command.op() == Network.DOWNED) {
            DownedServer.activate(sender, command.target());
            return;
        }
        if (command.op() == Network.CATALOG) {
            AnimationCatalog.request(sender, command.value() == 1);
            return;
        }
        // Ticks come from the shared overworld clock; see now().
        long tick = now(sender);
        UUID senderId = sender.getUUID();
        if (command.op() == Network.PRANK) {
            prank(sender, command.target(), command.value(), tick);
            return;
        }
        if (command.op() == Network.REQUEST) {
            // Sleep actions cannot be invited through op 0. The sender is told to offer a bed
            // instead, which goes through offerSleep with the bed position attached.
            if (Actions.sleep(command.value())) {
                message(sender, "sleep.bed_offer");
                return;
            }
            // Throttle example: with the last command at tick 100, a command at tick 105 gives 5 <
            // 10 and is ignored, while one at tick 110 passes and becomes the new timestamp.
            if (tick - LAST_COMMAND.getOrDefault(senderId, -100L) < 10) {
                return;
            }
            LAST_COMMAND.put(senderId, tick);
            // The target is resolved by entity id in the sender's own level, so a player in
            // another level is never found.
            if (!(sender.level().getEntity(command.target()) instanceof ServerPlayer target)
                    || !nearby(sender, target, Actions.sleep(command.value()) ? 3.0 : 4.0)) {
                message(sender, "too_far");
                return;
            }
            if (!Relationships.allowed(sender.server, senderId, target.getUUID())) {
                message(sender, "relation.exclusive");
                return;
            }
            // The unlock requirement for an affection action is read from MINUTES at that action's
            // style index, and is checked against this pair through RelationshipServer.
            if (Actions.affection(command.value()) && !RelationshipServer.unlocked(sender, target,
                    AffectionAnimations.MINUTES[AffectionAnimations.index(command.value())])) {
                message(sender, "relation.locked");
                return;
            }
            if (!AnimationCatalog.allowed(command.value())) {
                message(sender, "catalog.missing");
                return;
            }
            // Bed-based actions only check here that some bed is near the target. start() later
            // also requires it to be within 6 blocks.
            if (Actions.needsBed(command.value())
                    && BedSceneOrigin.nearest(sender.level(), target.position()) == null) {
                message(sender, "need_bed");
                return;
            }
            // A null invite from the consent book is reported as busy, and nothing is sent to
            // either player.
            ConsentBook.Invite invite = CONSENT.offer(senderId, target.getUUID(), command.value(), tick);
            if (invite == null) {
                message(sender, "busy");
                return;
            }
            // Both players receive the same invite. The incoming flag is true only for the target,
            // and the names are the same in both copies.
            send(sender, "invite", new Invitation(invite, sender.getGameProfile().getName(),
                    target.getGameProfile().getName(), false));
            send(target, "invite", new Invitation(invite, sender.getGameProfile().getName(),
                    target.getGameProfile().getName(), true));
            return;
        }
        // Every op other than accept (1) and decline (2) needs the sender to be a participant of
        // the token's invite or session. Unknown or foreign tokens are dropped silently.
        if (command.op() != Network.ACCEPT && command.op() != Network.DECLINE) {
            if (!CONSENT.participant(senderId, command.token())) {
                return;
            }
            // Op 3 cancels a pending invite. For a running session it picks the gentlest ending
            // the session supports: an exit phase for affection or sleep, an animated leave for
            // scenes, a graceful loop exit for continuous loops, or an immediate stop.
            if (command.op() == Network.STOP) {
                ConsentBook.Invite invite = CONSENT.get(command.token());
                if (invite != null) {
                    cancelInvite(sender.server, invite, "cancelled");
                } else {
                    Running active = RUNNING.get(command.token());
                    // Sessions that refuse canStop for this sender ignore the request entirely,
                    // with no message.
                    if (active != null && !active.state.canStop(senderId)) {
                        return;
                    }
                    if (active != null && active.state.affection != null) {
                        // Repeated stop requests during the EXIT phase do nothing. The first
                        // request switches phase keeping the current style, re-bases the clock and
                        // publishes.
                        if (active.state.affection.phase != AffectionPlayback.Phase.EXIT) {
                            active.state.affection.phase(AffectionPlayback.Phase.EXIT,
                                    active.state.affection.style, tick);
                            affectionClock(active.state, tick);
                            publish(sender.server, active.state);
                        }
                        return;
                    }
                    if (active != null && active.state.sleep != null) {
                        if (active.state.sleep.phase != SleepPlayback.Phase.EXIT) {
                            active.state.sleep.transition(SleepPlayback.Phase.EXIT, tick);
                            sleepClock(active.state, tick);
                            publish(sender.server, active.state);
                        }
                        return;
                    }
                    // Scenes that are mid-transition, have no loop, or have a non-continuous loop
                    // end with a leave transition. If a leave is already running, the request is
                    // ignored so the exit animation is not restarted.
                    if (active != null && !active.state.helping && Actions.scene(active.state.action)
                            && (active.state.transition != null || active.state.loop == null
                            || !active.state.loop.continuous)) {
                        if (active.state.transition == null || !active.state.transition.leaving) {
                            leaveScene(sender.server, active, tick);
                        }
                        return;
                    }
                    // A continuous loop that is running normally is only asked to exit. The
                    // session keeps going until the loop ends it, and the sender is told it is
                    // finishing.
                    if (active != null && active.state.loop != null && active.state.loop.continuous
                            && !active.state.paused && !active.state.waitingForJoin
                            && !active.state.joining()) {
                        active.state.loop.requestExit();
                        publish(sender.server, active.state);
                        message(sender, "loop.finishing");
                    } else {
                        // The reason matters downstream: together sessions and action 4 report
                        // "finished" to RelationshipServer and the players, while other sessions
                        // stopped this way report "stopped". A missing session also falls through
                        // to stop, which still releases the token.
                        stop(sender.server, command.token(), active != null
                                && (Actions.together(active.state.action)
                                || active.state.action == 4)
                                ? "finished" : "stopped");
                    }
                }
                return;
            }
            // Any running session for the token. The branches below tell affection, sleep and
            // scene sessions apart.
            Running run = RUNNING.get(command.token());
            if (run != null && run.state.affection != null) {
                // Surprise (prank) sessions ignore every further command here, so only the op 3
                // stop handled above affects them.
                if (run.state.affection.surprise) {
                    return;
                }
                // Op 14 negotiates the affection style. Value 0 proposes command.target, value 1
                // accepts the pending proposal and value 2 rejects it. The proposed style must be
                // within 0 to 7 and unlocked for this pair. If the other player is offline,
                // nothing changes and nothing is published.
                if (command.op() == Network.AFFECTION) {
                    AffectionPlayback p = run.state.affection;
                    ServerPlayer other = sender.server.getPlayerList().getPlayer(
                            run.state.initiator().id.equals(senderId)
                                    ? run.state.recipient().id : run.state.initiator().id);
                    if (other != null) {
                        // For a proposal the candidate style is the command's target. For an
                        // accept it is the style already proposed, so the unlock is rechecked at
                        // acceptance.
                        int next = command.value() == 0 ? command.target() : p.proposed;
                        if (command.value() == 2) {
                            p.answer(senderId, command.target(), false, tick);
                        } else if (next >= 0 && next < 8 && RelationshipServer.unlocked(sender, other,
                                AffectionAnimations.MINUTES[next])) {
                            if (command.value() == 0) {
                                p.propose(senderId, next, tick);
                            } else if (command.value() == 1) {
                                // Try the answer on a copy so the current playback survives a failed space check.
                                AffectionPlayback candidate = Clip.JSON.fromJson(Clip.JSON.toJson(p),
                                        AffectionPlayback.class);
                                // answer() returns true only when the acceptance takes effect. The
                                // candidate is swapped in and the sleep binding rebuilt before
                                // affectionSpace runs, because the space check reads the state's
                                // current playback.
                                if (candidate.answer(senderId, command.target(), true, tick)) {
                                    run.state.affection = candidate;
                                    run.state.bindSleep();
                                    // When the new style does not fit, the original playback and
                                    // its binding come back and the proposal is recorded as
                                    // refused, so both players see it end.
                                    if (!affectionSpace(sender, run.state)) {
                                        run.state.affection = p;
                                        run.state.bindSleep();
                                        p.answer(senderId, command.target(), false, tick);
                                        message(sender, "no_space");
                                    }
                                }
                            }
                        } else if (command.value() == 0) {
                            message(sender, "relation.locked");
                        }
                        // The clock is re-based and the state published even after a refusal or a
                        // locked proposal, so both clients pick up the answer state.
                        affectionClock(run.state, tick);
                        publish(sender.server, run.state);
                    }
                }
                return;
            }
            // Sleep sessions accept op 12 (slot input bits) and op 15 (option proposal) from
            // either participant, and only from a listed actor.
            if (run != null && run.state.sleep != null) {
                SessionState.Actor actor = run.state.actor(senderId);
                if (command.op() == Network.SLEEP_INPUT && actor != null) {
                    int input = command.value();
                    // Input bit 2 is removed while the level reports day, so the request for it
                    // never reaches the playback in daytime.
                    if ((input & 2) != 0 && sender.serverLevel().isDay()) {
                        input &= ~2;
                    }
                    run.state.sleep.input(actor.slot, input, tick);
                }
                // Op 15 mirrors op 14 for sleep. The other player is the opposite slot, options
                // run from 0 to 2, and option 2 needs an unlock value of 8 while the others need
                // 0. Unlike op 14, a rejection is published even when the other player is offline.
                if (command.op() == Network.SLEEP_STYLE && actor != null) {
                    SleepPlayback p = run.state.sleep;
                    ServerPlayer other = sender.server.getPlayerList().getPlayer(
                            actor.slot == 0 ? run.state.recipient().id : run.state.initiator().id);
                    int next = command.value() == 0 ? command.target() : p.proposed;
                    if (command.value() == 2) {
                        p.answer(senderId, command.target(), false, tick);
                        publish(sender.server, run.state);
                    } else if (other != null && next >= 0 && next <= 2
                            && RelationshipServer.unlocked(sender, other, next == 2 ? 8 : 0)) {
                        if (command.value() == 0) {
                            p.propose(senderId, next, tick);
                        } else if (command.value() == 1) {
                            p.answer(senderId, command.target(), true, tick);
                        }
                        sleepClock(run.state, tick);
                        publish(sender.server, run.state);
                    } else if (command.value() == 0) {
                        message(sender, "relation.locked");
                    }
                }
                return;
            }
            // Every remaining op acts only for the session's initiator.
            if (run == null || !run.state.initiator().id.equals(senderId)) {
                return;
            }
            // Op 9 asks the state to repeat. The clock is re-based only when repeat() accepts.
            if (command.op() == Network.REPEAT) {
                if (run.state.repeat(senderId, command.value())) {
                    run.state.clock = tick;
                    publish(sender.server, run.state);
                }
                return;
            }
            // Op 7 makes the initiator join a running scene. The recipient must be within 6 blocks
            // and visible, and beginJoin must accept. The initiator's saved position is then
            // refreshed, while their original gravity and physics flags are kept so stop() still
            // restores the pre-session values.
            if (command.op() == Network.JOIN) {
                ServerPlayer recipient = sender.server.getPlayerList().getPlayer(run.state.recipient().id);
                if (!nearby(sender, recipient, 6.0)) {
                    message(sender, "join_near");
                    return;
                }
                if (!run.state.beginJoin(senderId, sender.position(), sender.getYRot())) {
                    return;
                }
                for (int i = 0; i < run.saved.size(); i++) {
                    Saved saved = run.saved.get(i);
                    // Matched by object identity, so only the entry captured for this exact
                    // ServerPlayer instance is replaced.
                    if (saved.player == sender) {
                        run.saved.set(i, new Saved(sender, sender.level().dimension(), sender.position(),
                                sender.getYRot(), sender.getXRot(), saved.noGravity, saved.noPhysics));
                    }
                }
                // Physics and gravity are turned off before the join transition starts, so the
                // tick handler can place the player freely. The transition then begins at elapsed
                // 0 from both players' current pitches.
                sender.noPhysics = true;
                sender.setNoGravity(true);
                sender.setDeltaMovement(Vec3.ZERO);
                sender.fallDistance = 0;
                run.state.transition = SceneTransition.join(run.state,
                        List.of(sender.getXRot(), recipient.getXRot()));
                run.state.elapsed = 0;
                run.state.clock = tick;
                publish(sender.server, run.state);
                return;
            }
            // Op 6 is only read while the scene is paused at its pause point, with values 0 to 3
            // as a bit set: bit 1 holds the pet and bit 2 applies pressure. The drag values come
            // from the command. lastPet feeds the 6-tick freshness check in the tick handler.
            if (command.op() == Network.PET) {
                if (run.state.paused && command.value() >= 0 && command.value() <= 3) {
                    run.petDown = (command.value() & 1) != 0;
                    run.state.pressure = (command.value() & 2) != 0;
                    run.state.dragX = command.x();
                    run.state.dragY = command.y();
                    run.lastPet = tick;
                }
                return;
            }
            // Touch ops 5 and 4 apply only to action-4 sessions.
            if (run.state.action != 4) {
                return;
            }
            // Op 5 switches the mode between 0 and 1 and zeroes the drag. The switch is refused
            // while touching any zone other than 0 or 12.
            if (command.op() == Network.MODE) {
                if (run.state.touching && run.state.zone != 0 && run.state.zone != 12) {
                    return;
                }
                run.state.mode = command.value() == 1 ? 1 : 0;
                run.state.dragX = run.state.dragY = run.state.dragZ = 0;
                publish(sender.server, run.state);
                return;
            }
            if (command.op() != Network.TOUCH) {
                return;
            }
            // Op 4 value 0 releases, value 1 starts a touch and value 2 drags an existing one. A
            // start while already touching, or a drag while not touching, is ignored. Drags are
            // also ignored within 3 ticks of the last touch update.
            if (command.value() == 0) {
                releaseTouch(sender.server, run, tick);
                return;
            }
            if (command.value() != 1 && command.value() != 2) {
                return;
            }
            if (command.value() == 2 && !run.state.touching
                    || command.value() == 1 && run.state.touching) {
                return;
            }
            if (command.value() == 2 && tick - run.lastTouch < 3) {
                return;
            }
            // Going beyond 3 blocks, or losing sight of the recipient, stops the whole session
            // rather than just releasing the touch.
            ServerPlayer target = sender.server.getPlayerList().getPlayer(run.state.recipient().id);
            if (!nearby(sender, target, 3.0)) {
                stop(sender.server, command.token(), "too_far");
                return;
            }
            if (!sender.getMainHandItem().isEmpty()) {
                message(sender, "empty_hand");
                releaseTouch(sender.server, run, tick);
                return;
            }
            if (!run.state.touching) {
                // Picks the body zone hit by the sender's eye ray. The target's arm model is
                // passed so the zone shapes match slim or wide arms.
                TouchZones.Hit hit = TouchZones.pick(target, Map.of(), sender.getEyePosition(),
                        sender.getLookAngle(), Appearance.slim(AppearanceServer.get(target).arms(),
                        target.getGameProfile()));
                if (hit == null) {
                    releaseTouch(sender.server, run, tick);
                    return;
                }
                BlockHitResult block = sender.level().clip(new ClipContext(sender.getEyePosition(), hit.point(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sender));
                // Rejects contact behind a block. If a block is hit closer than the zone hit,
                // allowing 0.01 of slack, the touch is released: a block at 1.20 against a zone at
                // 1.50 gives 1.21 < 1.50, so it is blocked.
                if (block.getType() != HitResult.Type.MISS
                        && block.getLocation().distanceTo(sender.getEyePosition()) + 0.01 < hit.distance()) {
                    releaseTouch(sender.server, run, tick);
                    return;
                }
                // touchSerial increases only when a new contact starts, never on drags. The
                // recipient's facing is frozen at this moment, with pitch clamped to ±65 degrees,
                // and the tick handler holds them in it.
                run.state.touchSerial++;
                run.state.touchBodyYaw = Mth.wrapDegrees(target.getYRot());
                run.state.touchHeadYaw = run.state.touchBodyYaw;
                run.state.touchPitch = Mth.clamp(target.getXRot(), -65, 65);
                run.state.zone = hit.zone();
                run.state.side = hit.side();
                run.state.aimX = hit.x();
                run.state.aimY = hit.y();
                run.state.touchStarted = tick;
                // The contact keeps the anchor point, the reach distance, the start tick and the
                // frozen facing. Later drags compute their force from it, and the tick handler
                // range-checks against it.
                run.contact = new TouchContact(hit.point(), hit.distance(), tick, run.state.touchBodyYaw,
                        TouchFacing.relative(run.state.touchHeadYaw, run.state.touchBodyYaw),
                        run.state.touchPitch);
                run.state.dragX = run.state.dragY = run.state.dragZ = 0;
                // Contact point in the target's body space.
                Vec3 local = hit.point().subtract(target.position()).yRot((float) Math.toRadians(target.yBodyRot));
                run.state.contactX = local.x;
                run.state.contactY = local.y;
                run.state.contactZ = local.z;
            } else {
                // Drags need a stored contact, a non-null force for the current reaction zone, and
                // a clear line to the anchor point; otherwise the touch is released.
                Vec3 force = run.contact == null ? null : run.contact.force(sender.getEyePosition(),
                        sender.getLookAngle(), run.state.reactionZone(), tick);
                if (force == null || !clearTouch(sender, run.contact.point())) {
                    releaseTouch(sender.server, run, tick);
                    return;
                }
                run.state.dragX = (float) force.x;
                run.state.dragY = (float) force.y;
                run.state.dragZ = (float) force.z;
            }
            // Shared by start and drag: marks touching, re-bases the clock, refreshes lastTouch so
            // the 12-tick timeout restarts, and publishes.
            run.state.touching = true;
            run.state.clock = tick;
            run.lastTouch = tick;
            publish(sender.server, run.state);
            return;
        }
        // Ops 1 (accept) and 2 (decline) are honoured only from the invite's recipient.
        ConsentBook.Invite invite = CONSENT.get(command.token());
        if (invite == null || !invite.recipient().equals(senderId)) {
            return;
        }
        ServerPlayer initiator = sender.server.getPlayerList().getPlayer(invite.initiator());
        // Conditions are rechecked at answer time: expiry, distance (6 blocks for sleep invites,
        // otherwise 4), relationship permission and the affection unlock. Any failure cancels the
        // invite with a matching reason.
        if (tick >= invite.expires()
                || !nearby(initiator, sender, Actions.sleep(invite.action()) ? 6.0 : 4.0)) {
            cancelInvite(sender.server, invite, "expired");
            return;
        }
        if (!Relationships.allowed(sender.server, senderId, invite.initiator())) {
            cancelInvite(sender.server, invite, "relation.exclusive");
            return;
        }
        if (Actions.affection(invite.action()) && !RelationshipServer.unlocked(initiator, sender,
                AffectionAnimations.MINUTES[AffectionAnimations.index(invite.action())])) {
            cancelInvite(sender.server, invite, "relation.locked");
            return;
        }
        // A null result from answer() ends handling without clearing anything, so the invite stays
        // as it was.
        ConsentBook.Invite accepted = CONSENT.answer(senderId, invite.id(), command.op() == Network.ACCEPT, tick);
        if (accepted == null) {
            return;
        }
        // Both players' invite UI is cleared before branching, so it disappears on decline as well
        // as on accept.
        clearInvite(sender.server, invite);
        if (command.op() == Network.DECLINE) {
            SLEEP_OFFERS.remove(invite.id());
            message(initiator, "declined");
            return;
        }
        // On accept, the reservation made by the invite carries over into the session, because
        // start() reuses the invite id.
        start(initiator, sender, invite, tick);
    }

    /**
     * True only when no block collider lies between the player's eyes and the point. Fluids are
     * ignored.
     */
    private static boolean clearTouch(ServerPlayer player, Vec3 point) {
        return player.level().clip(new ClipContext(player.getEyePosition(), point,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    /**
     * Ends the touch and drops the contact. lastTouch is refreshed, so a following drag command is
     * ignored until a new touch starts. The change is published immediately.
     */
    private static void releaseTouch(MinecraftServer server, Running run, long tick) {
        run.state.touching = false;
        run.state.clock = tick;
        run.lastTouch = tick;
        run.contact = null;
        publish(server, run.state);
    }

    /**
     * Payload sent with "invite" updates. Both players receive one, with incoming set only for the
     * recipient.
     */
    public record Invitation(ConsentBook.Invite invite, String fromName, String toName,
                             boolean incoming) {}

    /**
     * Each side's invite UI is cleared by id. Players who are offline are skipped by send().
     */
    private static void clearInvite(MinecraftServer server, ConsentBook.Invite invite) {
        send(server.getPlayerList().getPlayer(invite.initiator()), "clear_invite", invite.id());
        send(server.getPlayerList().getPlayer(invite.recipient()), "clear_invite", invite.id());
    }

    /**
     * Cancellation order: the bed offer is forgotten, the reservation released and both UIs
     * cleared, then both players see the reason.
     */
    private static void cancelInvite(MinecraftServer server, ConsentBook.Invite invite, String reason) {
        SLEEP_OFFERS.remove(invite.id());
        CONSENT.release(invite.id());
        clearInvite(server, invite);
        message(server.getPlayerList().getPlayer(invite.initiator()), reason);
        message(server.getPlayerList().getPlayer(invite.recipient()), reason);
    }

    /**
     * Sends affection and sleep actions to their own starters and sets up scene and other actions
     * here. Every failure path releases the reservation and returns before RUNNING changes, so the
     * players are never left reserved without a session.
     */
    private static void start(ServerPlayer initiator, ServerPlayer recipient,
                              ConsentBook.Invite invite, long tick) {
        if (Actions.affection(invite.action())) {
            startAffection(initiator, recipient, invite, tick);
            return;
        }
        if (Actions.sleep(invite.action())) {
            startSleep(initiator, recipient, invite, tick);
            return;
        }
        SessionState state = new SessionState();
        state.id = invite.id();
        state.action = invite.action();
        state.clock = tick;
        state.initializeScene();
        // Bed-based actions need the nearest bed to sit within 6 blocks of the recipient. The
        // invite only checked that one existed.
        BedSceneOrigin bed = Actions.needsBed(state.action)
                ? BedSceneOrigin.nearest(recipient.level(), recipient.position()) : null;
        if (Actions.needsBed(state.action) && (bed == null || new Vec3(bed.x(), bed.y(), bed.z())
                .distanceTo(recipient.position()) > 6.0)) {
            CONSENT.release(invite.id());
            message(initiator, "need_bed");
            message(recipient, "need_bed");
            return;
        }
        // Non-scene actors keep their own position and yaw. Scene actors share one origin and
        // heading, taken from the bed when there is one and otherwise from the recipient.
        for (int slot = 0; slot < 2; slot++) {
            ServerPlayer player = slot == 0 ? initiator : recipient;
            Vec3 origin = player.position();
            float yaw = player.getYRot();
            if (Actions.scene(state.action)) {
                origin = bed != null ? new Vec3(bed.x(), bed.y(), bed.z()) : recipient.position();
                yaw = bed != null ? bed.yaw() : recipient.getYRot();
                if (slot == 0) {
                    // Place the initiator at the clip's offset, rotated into the scene's heading.
                    Clip clip = Clip.get(state.action, true);
                    // Rotation example: at yaw 90 degrees, cos is 0 and sin is 1, so an offset of
                    // X=1, Z=0 moves the initiator by 0 on x and by 1 on z. The clip's yaw offset
                    // is added after that.
                    double a = Math.toRadians(yaw);
                    origin = origin.add(clip.sceneOffsetX * Math.cos(a) - clip.sceneOffsetZ * Math.sin(a),
                            clip.sceneOffsetY, clip.sceneOffsetZ * Math.cos(a) + clip.sceneOffsetX * Math.sin(a));
                    yaw += clip.sceneOffsetYaw;
                }
            }
            state.actors.add(new SessionState.Actor(player.getUUID(), player.getGameProfile().getName(),
                    slot, origin, yaw, player.position(), player.getYRot()));
        }
        // Scenes without a bed are aligned to the surroundings before the route is checked.
        if (Actions.scene(state.action) && bed == null) {
            SceneAlignment.align(state);
        }
        // The whole scene route must be loaded and free of collisions, or both players get
        // no_space.
        if (Actions.scene(state.action) && !routeFits(initiator, state)) {
            CONSENT.release(invite.id());
            message(initiator, "no_space");
            message(recipient, "no_space");
            return;
        }
        Running run = new Running();
        run.state = state;
        run.born = tick;
        run.lastTouch = tick;
        // Together actions also need TogetherServer to start. A null run cancels with no_space,
        // releasing state.id, which equals the invite id.
        if (Actions.together(state.action)) {
            run.together = TogetherServer.start(initiator, recipient, state);
            if (run.together == null) {
                CONSENT.release(state.id);
                message(initiator, "no_space");
                message(recipient, "no_space");
                return;
            }
        }
        // Both players' flags are saved before any change. Only actors the scene moves, and the
        // recipient of action 6, lose gravity and physics. The other player keeps moving normally,
        // but stop() still restores their saved flags.
        for (ServerPlayer player : List.of(initiator, recipient)) {
            run.saved.add(new Saved(player, player.level().dimension(), player.position(),
                    player.getYRot(), player.getXRot(), player.isNoGravity(), player.noPhysics));
            if (state.sceneActive(player.getUUID())
                    || state.action == 6 && player == recipient) {
                player.setNoGravity(true);
                player.noPhysics = true;
                player.setDeltaMovement(Vec3.ZERO);
                player.fallDistance = 0;
            }
        }
        // Scene actions open with an enter transition, and elapsed counts that transition's ticks
        // from 0.
        if (Actions.scene(state.action)) {
            state.transition = SceneTransition.enter(state,
                    List.of(initiator.getXRot(), recipient.getXRot()));
            state.elapsed = 0;
        }
        // The session is registered only after every check has passed, then broadcast.
        RUNNING.put(state.id, run);
        publish(initiator.server, state);
    }

    /**
     * Builds one exit target per actor and starts a leave transition toward them. Offline actors
     * use their scene target, actors the scene does not move keep their current spot, and moved
     * actors get a free spot near the target, with their current position as the fallback. The
     * tick handler stops the session when the transition ends.
     */
    private static void leaveScene(MinecraftServer server, Running run, long tick) {
        ArrayList<Vec3> targets = new ArrayList<>();
        for (SessionState.Actor a : run.state.actors) {
            ServerPlayer p = server.getPlayerList().getPlayer(a.id);
            Vec3 at = run.state.target(a, run.state.elapsed, run.state.joinTime(tick, 0));
            targets.add(p == null ? at : !run.state.sceneActive(a.id) ? p.position() : sceneExit(p, at, p.position()));
        }
        // When both players are being moved, their targets are pushed apart by the mean of their
        // hitbox widths plus 0.12. With two widths of 0.6 the gap is 0.72. Each spread point is
        // then re-resolved, with the earlier target as the fallback.
        if (run.state.actors.size() == 2
                && run.state.sceneActive(run.state.initiator().id)
                && run.state.sceneActive(run.state.recipient().id)) {
            ServerPlayer a = server.getPlayerList().getPlayer(run.state.initiator().id);
            ServerPlayer b = server.getPlayerList().getPlayer(run.state.recipient().id);
            if (a != null && b != null) {
                // Keep both players from ending up inside each other.
                List<Vec3> spread = SceneExitPlacement.separate(targets,
                        (a.getBbWidth() + b.getBbWidth()) * 0.5 + 0.12, run.state.initiator().yaw);
                targets.set(0, sceneExit(a, spread.get(0), targets.get(0)));
                targets.set(1, sceneExit(b, spread.get(1), targets.get(1)));
            }
        }
        // Leaving also clears the pause and join waits, so those states cannot block the exit.
        run.state.transition = SceneTransition.leave(run.state, targets);
        run.state.elapsed = 0;
        run.state.clock = tick;
        run.state.paused = false;
        run.state.waitingForJoin = false;
        publish(server, run.state);
    }

    /**
     * Affection sessions count here alongside sleep sessions.
     */
    public static boolean sleeping(UUID player) {
        SessionState s = session(player);
        return s != null && (s.sleep != null || s.affection != null);
    }

    /**
     * Ends the player's invite or session unless they are in a help scene, which survives
     * relationship changes.
     */
    public static void endRelationships(ServerPlayer player) {
        SessionState s = session(player.getUUID());
        if (s == null || !s.helping) {
            remove(player);
        }
    }

    /**
     * A bed counts as reserved when a sleep session's bed foot matches and the session's first
     * saved player, the initiator, is in this level.
     */
    public static boolean sleepReserved(ServerLevel level, BlockPos foot) {
        return RUNNING.values().stream().anyMatch(r ->
                r.sleepBed != null && r.saved.getFirst().player.level() == level && r.sleepBed.foot().equals(foot));
    }

    /**
     * Starts a surprise affection session without an invitation. The checks run in order:
     * supported choice, the shared 10-tick throttle, a target within 1.8 blocks and visible, the
     * initiator standing behind the target, both players grounded and not flying, relationship
     * permission, no open container on either side, no cooldown on either side, and a clear line
     * at 1.1 blocks above the feet. Each check that fails gives its own message.
     */
    private static void prank(ServerPlayer a, int targetId, int choice, long tick) {
        if (!PrankRules.supported(choice)) {
            return;
        }
        if (tick - LAST_COMMAND.getOrDefault(a.getUUID(), -100L) < 10) {
            return;
        }
        LAST_COMMAND.put(a.getUUID(), tick);
        if (!(a.level().getEntity(targetId) instanceof ServerPlayer b) || !nearby(a, b, PrankRules.RANGE)) {
            message(a, "too_far");
            return;
        }
        if (!PrankRules.behind(a.position(), b.position(), b.getYRot())) {
            message(a, "prank.behind");
            return;
        }
        if (!a.onGround() || !b.onGround() || a.getAbilities().flying || b.getAbilities().flying) {
            message(a, "prank.grounded");
            return;
        }
        if (!Relationships.allowed(a.server, a.getUUID(), b.getUUID())) {
            message(a, "relation.exclusive");
            return;
        }
        if (a.containerMenu != a.inventoryMenu || b.containerMenu != b.inventoryMenu) {
            message(a, "busy");
            return;
        }
        if (tick < PRANK_COOLDOWN.getOrDefault(a.getUUID(), 0L)
                || tick < PRANK_COOLDOWN.getOrDefault(b.getUUID(), 0L)) {
            message(a, "prank.cooldown");
            return;
        }
        BlockHitResult hit = a.level().clip(new ClipContext(a.position().add(0, 1.1, 0), b.position().add(0, 1.1, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, a));
        if (hit.getType() != HitResult.Type.MISS) {
            message(a, "prank.behind");
            return;
        }
        // A null prank reservation is reported as busy.
        UUID token = CONSENT.reservePrank(a.getUUID(), b.getUUID(), choice);
        if (token == null) {
            message(a, "busy");
            return;
        }
        startAffection(a, b, new ConsentBook.Invite(token, a.getUUID(), b.getUUID(),
                AffectionAnimations.action(1), tick), tick, true);
        // The cooldown is set only when the session was actually registered. startAffection can
        // still fail its space check after the reservation.
        if (RUNNING.containsKey(token)) {
            PRANK_COOLDOWN.put(a.getUUID(), tick + PrankRules.COOLDOWN);
            PRANK_COOLDOWN.put(b.getUUID(), tick + PrankRules.COOLDOWN);
        }
    }

    /**
     * Non-surprise affection start, used for accepted invites.
     */
    private static void startAffection(ServerPlayer a, ServerPlayer b, ConsentBook.Invite invite, long tick) {
        startAffection(a, b, invite, tick, false);
    }

    /**
     * Builds an affection session centred between the players and facing from a toward b, with the
     * height taken from b. Each player's offset from the centre is stored in the scene's local
     * frame. Players' flags are only changed after the space check passes, so a failure leaves
     * them untouched apart from the released reservation.
     */
    private static void startAffection(ServerPlayer a, ServerPlayer b, ConsentBook.Invite invite, long tick,
            boolean surprise) {
        SessionState s = new SessionState();
        s.id = invite.id();
        s.action = invite.action();
        s.clock = tick;
        s.pauseCompleted = true;
        AffectionPlayback playback = new AffectionPlayback();
        s.affection = playback;
        playback.start = tick;
        playback.style = AffectionAnimations.index(s.action);
        playback.surprise = surprise;
        playback.slim = Appearance.slim(AppearanceServer.get(a).arms(), a.getGameProfile());
        playback.otherSlim = Appearance.slim(AppearanceServer.get(b).arms(), b.getGameProfile());
        Vec3 center = a.position().lerp(b.position(), 0.5);
        // The heading points from a to b: with b one block along +x, atan2(-1, 0) gives -90
        // degrees. Surprise sessions instead centre on b and use b's own yaw.
        float yaw = (float) Math.toDegrees(Math.atan2(-(b.getX() - a.getX()), b.getZ() - a.getZ()));
        if (surprise) {
            center = b.position();
            yaw = b.getYRot();
        }
        center = new Vec3(center.x, b.getY(), center.z);
        double angle = Math.toRadians(yaw);
        Running run = new Running();
        run.state = s;
        run.born = tick;
        for (int slot = 0; slot < 2; slot++) {
            ServerPlayer p = slot == 0 ? a : b;
            Vec3 delta = p.position().subtract(center);
            // The inverse of the rotation used elsewhere: the world offset is turned into the
            // heading's frame, and the yaw is stored relative to the heading. Only surprise
            // sessions wrap the relative yaw into -180 to 180.
            ActorMotion motion = new ActorMotion(
                    (float) (delta.x * Math.cos(angle) + delta.z * Math.sin(angle)),
                    (float) delta.y,
                    (float) (delta.z * Math.cos(angle) - delta.x * Math.sin(angle)),
                    p.getYRot() - yaw, false);
            if (surprise) {
                motion.yaw = Mth.wrapDegrees(motion.yaw);
            }
            s.actors.add(new SessionState.Actor(p.getUUID(), p.getGameProfile().getName(), slot,
                    center, yaw, p.position(), p.getYRot()));
            Map<String, BoneTransform> pose = SleepTogetherAnimation.empty();
            // The head pitch, clamped to ±65 degrees, is kept as both the starting pose and the
            // exit pitch for that slot. The exit motion starts as a copy of the origin motion.
            playback.exitPitch[slot] = Math.clamp(p.getXRot(), -65, 65);
            pose.get("head").rx = playback.exitPitch[slot];
            playback.from.add(pose);
            playback.origins.add(motion);
            playback.exits.add(motion.copy());
            run.saved.add(new Saved(p, p.level().dimension(), p.position(), p.getYRot(),
                    p.getXRot(), p.isNoGravity(), p.noPhysics));
        }
        // The sleep binding and clock must be set before affectionSpace, because the space check
        // samples targets through the state.
        s.bindSleep();
        affectionClock(s, tick);
        if (!affectionSpace(a, s)) {
            CONSENT.release(invite.id());
            message(a, "no_space");
            message(b, "no_space");
            return;
        }
        for (ServerPlayer p : List.of(a, b)) {
            p.closeContainer();
            p.stopUsingItem();
            p.setSprinting(false);
            p.noPhysics = true;
            p.setNoGravity(true);
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0;
        }
        RUNNING.put(s.id, run);
        publish(a.server, s);
    }

    /**
     * Samples the clip at eight points, t = 0, 10, …, 70. At each point it computes the actor's
     * head position, rotates it by the actor yaw around the actor origin, and requires a 0.38 ×
     * 0.36 × 0.38 box there to be loaded and free of block collisions. The sampled target position
     * must also be in a loaded area.
     */
    private static boolean affectionSpace(ServerPlayer player, SessionState s) {
        // Sample the clip and check that each actor's head stays clear of blocks.
        for (SessionState.Actor actor : s.actors) {
            for (int t = 0; t <= 70; t += 10) {
                Vec3 at = s.target(actor, SessionState.ENTRY + t, SessionState.ENTRY);
                Map<String, BoneTransform> pose = actor.clip(s.action).pose(t);
                ActorMotion m = actor.clip(s.action).motion(t);
                Vector3f h = AffectionRig.head(pose, m, 0, -0.25F, 0);
                double yaw = Math.toRadians(actor.yaw);
                Vec3 head = new Vec3(actor.x + h.x * Math.cos(yaw) - h.z * Math.sin(yaw),
                        actor.y + h.y, actor.z + h.z * Math.cos(yaw) + h.x * Math.sin(yaw));
                AABB box = new AABB(head.x - .19, head.y - .18, head.z - .19,
                        head.x + .19, head.y + .18, head.z + .19);
                if (!sceneLoaded(player, box) || !player.level().noBlockCollision(player, box)) {
                    return false;
                }
                if (!sceneLoaded(player, new AABB(at, at))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * elapsed runs 12 ticks ahead of the playback age, the same offset the scene code uses. An age
     * of 30 gives elapsed 42.
     */
    private static void affectionClock(SessionState s, long tick) {
        s.elapsed = SessionState.ENTRY + s.affection.age(tick, 0);
        s.clock = tick;
        s.bindSleep();
    }

    /**
     * Advances affection playback and records the relationship moment after 20 ticks of HOLD. The
     * session stops on disconnect or when playback finishes. Each player is pinned to their target
     * and heading; a player who has drifted more than 8 blocks (64 squared) stops the session.
     * State is published on change, or otherwise every 4 ticks.
     */
    private static void tickAffection(MinecraftServer server, Running run, ServerPlayer a,
                                      ServerPlayer b, long tick) {
        SessionState s = run.state;
        boolean changed = s.affection.tick(tick);
        affectionClock(s, tick);
        if (s.affection.phase == AffectionPlayback.Phase.HOLD && s.affection.age(tick, 0) >= 20) {
            run.affectionMoment = s.affection.style;
        }
        if (a.hasDisconnected() || b.hasDisconnected() || s.affection.finished(tick)) {
            stop(server, s.id, "finished");
            return;
        }
        for (SessionState.Actor actor : s.actors) {
            ServerPlayer p = actor.slot == 0 ? a : b;
            Vec3 at = s.target(actor, s.elapsed, SessionState.ENTRY);
            if (p.position().distanceToSqr(at) > 64) {
                stop(server, s.id, "stopped");
                return;
            }
            p.setPos(at.x, at.y, at.z);
            float yaw = s.heading(actor, s.elapsed, SessionState.ENTRY);
            p.setYRot(yaw);
            p.setYHeadRot(yaw);
            p.yBodyRot = yaw;
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0;
            p.stopUsingItem();
        }
        if (changed || tick - run.lastUpdate >= 4) {
            run.lastUpdate = tick;
            publish(server, s);
        }
    }

    /**
     * The bed comes only from SLEEP_OFFERS, removed here so an offer is used once. It must be in a
     * dimension where beds work, in range of both players, and accepted by SleepBed.at. Otherwise
     * the reservation is released and both players are told they need a bed.
     */
    private static void startSleep(ServerPlayer a, ServerPlayer b, ConsentBook.Invite invite, long tick) {
        BlockPos chosen = SLEEP_OFFERS.remove(invite.id());
        SleepBed bed = chosen != null && a.serverLevel().dimensionType().bedWorks() && SleepBed.inRange(a.position(),
                b.position(), chosen)
                ? SleepBed.at(a.serverLevel(), chosen, a, b) : null;
        if (bed == null) {
            CONSENT.release(invite.id());
            message(a, "sleep.need_bed");
            message(b, "sleep.need_bed");
            return;
        }
        SessionState state = new SessionState();
        state.id = invite.id();
        // Actions.SLEEP is the action used for sleep, matching the invite that offerSleep
        // creates.
        state.action = Actions.SLEEP;
        state.clock = tick;
        state.pauseCompleted = true;
        SleepPlayback sleep = new SleepPlayback();
        state.sleep = sleep;
        sleep.start = tick;
        sleep.night = !a.serverLevel().isDay();
        sleep.slim = Appearance.slim(AppearanceServer.get(a).arms(), a.getGameProfile());
        sleep.recipientSlim = Appearance.slim(AppearanceServer.get(b).arms(), b.getGameProfile());
        Running run = new Running();
        run.state = state;
        run.born = tick;
        run.sleepBed = bed;
        for (int slot = 0; slot < 2; slot++) {
            ServerPlayer p = slot == 0 ? a : b;
            BedSceneOrigin origin = bed.origin();
            state.actors.add(new SessionState.Actor(p.getUUID(), p.getGameProfile().getName(), slot,
                    new Vec3(origin.x(), origin.y(), origin.z()), origin.yaw(), p.position(), p.getYRot()));
            Map<String, BoneTransform> pose = SleepTogetherAnimation.empty();
            pose.get("head").rx = Math.clamp(p.getXRot(), -65, 65);
            sleep.from.add(pose);
            // Starting offsets are stored in the bed's local frame. The initiator exits at the
            // bed's player exit and the recipient at its other exit.
            Vec3 local = bed.local(p.position());
            sleep.origins.add(new ActorMotion((float) local.x, (float) local.y, (float) local.z,
                    p.getYRot() - origin.yaw(), false));
            sleep.exits.add(bed.local(slot == 0 ? bed.playerExit() : bed.npcExit()));
            run.saved.add(new Saved(p, p.level().dimension(), p.position(), p.getYRot(),
                    p.getXRot(), p.isNoGravity(), p.noPhysics));
        }
        state.bindSleep();
        sleep.clip(0);
        for (ServerPlayer p : List.of(a, b)) {
            p.closeContainer();
            p.stopUsingItem();
            p.setSprinting(false);
            p.noPhysics = true;
            p.setNoGravity(true);
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0;
        }
        // The clip and clock are set before the session is registered and published.
        sleepClock(state, tick);
        RUNNING.put(state.id, run);
        publish(a.server, state);
    }

    private static void sleepClock(SessionState state, long tick) {
        state.elapsed = SessionState.ENTRY + state.sleep.age(tick, 0);
        state.clock = tick;
        state.bindSleep();
    }

    /**
     * Returns false once the session has been stopped. Sleep ends on disconnect, if the bed block
     * is gone, or when playback finishes. A change of day or night, a playback change or daylight
     * forcing a wake counts as a change, which refreshes the level's sleeping-player list and
     * publishes at once. Otherwise positions are pinned and publishing waits for the 4-tick
     * interval.
     */
    private static boolean tickSleep(MinecraftServer server, Running run, ServerPlayer a, ServerPlayer b, long tick) {
        SessionState state = run.state;
        SleepPlayback sleep = state.sleep;
        if (a.hasDisconnected() || b.hasDisconnected()
                || !SleepBed.present(a.serverLevel(), run.sleepBed.foot())) {
            stop(server, state.id, "stopped");
            return false;
        }
        boolean night = !a.serverLevel().isDay();
        boolean changed = sleep.night != night;
        sleep.night = night;
        changed = sleep.tick(tick) || changed;
        if (sleep.phase == SleepPlayback.Phase.SLEEP && sleep.age(tick, 0) >= 100) {
            run.slept = true;
        }
        if (sleep.phase == SleepPlayback.Phase.SLEEP && a.serverLevel().isDay()) {
            sleep.transition(SleepPlayback.Phase.WAKE, tick);
            changed = true;
        }
        if (changed) {
            a.serverLevel().updateSleepingPlayerList();
        }
        sleepClock(state, tick);
        if (sleep.finished(tick)) {
            stop(server, state.id, "finished");
            return false;
        }
        for (SessionState.Actor actor : state.actors) {
            ServerPlayer p = actor.slot == 0 ? a : b;
            Vec3 target = state.target(actor, state.elapsed, SessionState.ENTRY);
            if (p.position().distanceToSqr(target) > 64) {
                stop(server, state.id, "stopped");
                return false;
            }
            p.setPos(target.x, target.y, target.z);
            float yaw = state.heading(actor, state.elapsed, SessionState.ENTRY);
            p.setYRot(yaw);
            p.setYHeadRot(yaw);
            p.yBodyRot = yaw;
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0;
            p.stopUsingItem();
        }
        if (changed || tick - run.lastUpdate >= 4) {
            run.lastUpdate = tick;
            publish(server, state);
        }
        return true;
    }

    /**
     * Wakes every sleep session in this level that is in the SLEEP phase. Both players'
     * time-since-rest statistic is reset, playback moves to WAKE and the change is published.
     */
    public static void wakePairedSleepers(ServerLevel level) {
        MinecraftServer server = level.getServer();
        long tick = level.getGameTime();
        List<Running> sleeping = RUNNING.values().stream().filter(r -> r.state.sleep != null
                && r.saved.getFirst().player.level() == level
                && r.state.sleep.phase == SleepPlayback.Phase.SLEEP).toList();
        for (Running run : sleeping) {
            for (Saved saved : run.saved) {
                saved.player.resetStat(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
            }
            run.state.sleep.transition(SleepPlayback.Phase.WAKE, tick);
            sleepClock(run.state, tick);
            publish(server, run.state);
        }
    }

    /**
     * False during the day or for spectators. With deep set, the pair must also have been in SLEEP
     * for at least 100 ticks.
     */
    public static boolean pairedSleeper(ServerPlayer player, boolean deep) {
        if (player.isSpectator() || player.serverLevel().isDay()) return false;
        SessionState state = session(player.getUUID());
        return state != null && state.sleep != null
                && state.sleep.phase == SleepPlayback.Phase.SLEEP
                && (!deep || state.sleep.age(player.serverLevel().getGameTime(), 0) >= 100);
    }

    /**
     * Offers shared sleep in a chosen bed. It shares the command throttle and needs the target
     * within 6 blocks; a far or missing target is dropped without a message, unlike op 0. The bed
     * is checked the same way startSleep checks it.
     */
    public static void offerSleep(ServerPlayer sender, int targetId, BlockPos foot) {
        long tick = now(sender);
        if (tick - LAST_COMMAND.getOrDefault(sender.getUUID(), -100L) < 10) {
            return;
        }
        LAST_COMMAND.put(sender.getUUID(), tick);
        if (!(sender.level().getEntity(targetId) instanceof ServerPlayer target) || !nearby(sender, target, 6.0)) {
            return;
        }
        if (!Relationships.allowed(sender.server, sender.getUUID(), target.getUUID())) {
            message(sender, "relation.exclusive");
            return;
        }
        if (!sender.serverLevel().dimensionType().bedWorks() || !SleepBed.inRange(sender.position(), target.position(), foot)
                || SleepBed.at(sender.serverLevel(), foot, sender, target) == null) {
            message(sender, "sleep.need_bed");
            return;
        }
        ConsentBook.Invite invite = CONSENT.offer(sender.getUUID(), target.getUUID(),
                Actions.SLEEP, tick);
        if (invite == null) {
            message(sender, "busy");
            return;
        }
        // An immutable copy is stored because the incoming BlockPos may be mutable.
        SLEEP_OFFERS.put(invite.id(), foot.immutable());
        send(sender, "invite", new Invitation(invite, sender.getGameProfile().getName(),
                target.getGameProfile().getName(), false));
        send(target, "invite", new Invitation(invite, sender.getGameProfile().getName(),
                target.getGameProfile().getName(), true));
    }

    /**
     * Cancels right-clicks on a bed that a running sleep session uses. The foot block is found
     * just below the bed origin, 0.1 under its y.
     */
    @SubscribeEvent
    public static void occupiedBed(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BedSceneOrigin origin = BedSceneOrigin.at(level, event.getPos());
        if (origin != null && sleepReserved(level,
                BlockPos.containing(origin.x(), origin.y() - .1, origin.z()))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Starts a help scene for a downed victim without an invitation, returning the session id, or
     * null when the helper is unavailable, the victim is not downed, the levels differ, the action
     * is not a help clip, or the reservation fails. The victim's yaw comes from the caller. Saved
     * entries are helper then victim, which stop() relies on.
     */
    static UUID startHelp(ServerPlayer helper, ServerPlayer victim, int action, float yaw, long tick) {
        if (!available(helper) || !DownedServer.active(victim.getUUID())
                || helper.level() != victim.level() || !Clip.help(action)) {
            return null;
        }
        SessionState state = HelpScene.create(action, tick,
                new HelpScene.Player(helper.getUUID(), helper.getGameProfile().getName(),
                        helper.position(), helper.getYRot()),
                new HelpScene.Player(victim.getUUID(), victim.getGameProfile().getName(),
                        victim.position(), yaw));
        UUID id = CONSENT.reserveHelp(helper.getUUID(), victim.getUUID(), action);
        if (id == null) {
            return null;
        }
        state.id = id;
        Running run = new Running();
        run.state = state;
        run.born = tick;
        run.lastUpdate = tick;
        for (ServerPlayer player : List.of(helper, victim)) {
            run.saved.add(new Saved(player, player.level().dimension(), player.position(),
                    player.getYRot(), player.getXRot(), player.isNoGravity(), player.noPhysics));
            player.stopUsingItem();
            player.setSprinting(false);
            player.closeContainer();
            player.noPhysics = true;
            player.setNoGravity(true);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0;
        }
        RUNNING.put(id, run);
        publish(helper.server, state);
        return id;
    }

    /**
     * Two checks for SceneClearance: single points must be in loaded space, and boxes must be
     * loaded and collision-free. The boxes shrink by 0.00001 so surfaces that only touch do not
     * count as collisions.
     */
    private static boolean routeFits(ServerPlayer player, SessionState state) {
        return SceneClearance.route(state, at -> sceneLoaded(player, new AABB(at, at)),
                box -> sceneLoaded(player, box)
                        && player.level().noCollision(player, box.deflate(0.00001)));
    }

    /**
     * A box is usable when it lies inside build height and the world border and the chunks under
     * its four bottom corners are loaded.
     */
    private static boolean sceneLoaded(ServerPlayer player, AABB box) {
        Level level = player.level();
        if (box.minY < level.getMinBuildHeight() || box.maxY > level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        for (double x : new double[]{box.minX, box.maxX}) {
            for (double z : new double[]{box.minZ, box.maxZ}) {
                if (!level.hasChunkAt(BlockPos.containing(x, box.minY, z))) return false;
            }
        }
        return true;
    }

    /**
     * Runs after each server tick. It first re-validates every pending invite, then advances each
     * running session by kind: affection, sleep, together, touch (action 4), then scene
     * transitions and scene playback. It returns at once when there is nothing to do.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!hasSessions() && !CONSENT.hasInvitations()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long tick = server.overworld().getGameTime();
        for (ConsentBook.Invite invite : CONSENT.invitations()) {
            ServerPlayer a = server.getPlayerList().getPlayer(invite.initiator());
            ServerPlayer b = server.getPlayerList().getPlayer(invite.recipient());
            boolean sleep = Actions.sleep(invite.action());
            BlockPos bed = SLEEP_OFFERS.get(invite.id());
            // Invites expire on timeout, on distance (6 blocks for sleep, otherwise 5), on
            // relationship loss, and for sleep when the bed is missing or out of range. nearby()
            // is false for offline players, so the later bed checks never see a null player.
            if (tick >= invite.expires() || !nearby(a, b, sleep ? 6.0 : 5.0) || !Relationships
                    .allowed(server, invite.initiator(), invite.recipient())
                    || (sleep && (bed == null || !SleepBed.inRange(a.position(), b.position(), bed)
                    || !SleepBed.present(a.serverLevel(), bed)))) {
                cancelInvite(server, invite, "expired");
            }
        }
        // The values are copied because stop() removes entries while this loop runs.
        for (Running run : new ArrayList<>(RUNNING.values())) {
            SessionState state = run.state;
            ServerPlayer a = server.getPlayerList().getPlayer(state.initiator().id);
            ServerPlayer b = server.getPlayerList().getPlayer(state.recipient().id);
            // In help scenes the recipient is the downed victim, who must still be downed and
            // present rather than available.
            boolean recipientAvailable = state.helping
                    ? b != null && b.isAlive() && !b.isRemoved() && !b.isSpectator()
                        && DownedServer.active(b.getUUID()) : available(b);
            // Any session ends when either player drops out, the players are in different levels,
            // or it has run longer than its maximumTicks.
            if (!available(a) || !recipientAvailable || a.level() != b.level()
                    || tick - run.born > state.maximumTicks()) {
                stop(server, state.id, "stopped");
                continue;
            }
            if (!state.helping
                    && !Relationships.allowed(server, a.getUUID(), b.getUUID())) {
                stop(server, state.id, "relation.exclusive");
                continue;
            }
            if (state.affection != null) {
                tickAffection(server, run, a, b, tick);
                continue;
            }
            if (state.sleep != null) {
                tickSleep(server, run, a, b, tick);
                continue;
            }
            // Together sessions count elapsed one per tick and leave the movement to
            // TogetherServer. A non-null failure string becomes the stop reason. State is
            // published every 2 ticks.
            if (Actions.together(state.action)) {
                state.elapsed++;
                state.clock = tick;
                String failure = TogetherServer.tick(run.together, state);
                if (failure != null) {
                    stop(server, state.id, failure);
                    continue;
                }
                if (tick - run.lastUpdate >= 2) {
                    run.lastUpdate = tick;
                    publish(server, state);
                }
                continue;
            }
            // Touch sessions do not move the players. They stop beyond 3.5 blocks and release a
            // touch after more than 12 ticks without input, or when the contact is lost, out of
            // reach or blocked. While the recipient is receiving a touch, their rotation is held
            // at the frozen values.
            if (state.action == 4) {
                if (!nearby(a, b, 3.5)) {
                    stop(server, state.id, "too_far");
                    continue;
                }
                if (state.touching) {
                    if (tick - run.lastTouch > 12 || run.contact == null
                            || !run.contact.inRange(a.getEyePosition(), tick) || !clearTouch(a, run.contact.point())) {
                        releaseTouch(server, run, tick);
                    }
                }
                if (state.receivingTouch(b.getUUID(), tick)) {
                    b.setYRot(state.touchHeadYaw);
                    b.setYHeadRot(state.touchHeadYaw);
                    b.yBodyRot = state.touchBodyYaw;
                    b.setXRot(state.touchPitch);
                }
                continue;
            }
            // A scene whose playback has reached 12 + duration starts its leave transition on this
            // tick instead of advancing.
            if (!state.helping && state.transition == null && state.elapsed >= SessionState.ENTRY + state.duration()) {
                leaveScene(server, run, tick);
                continue;
            }
            // During a transition, elapsed counts up to transition.ticks. At the end a leave stops
            // the session, a join marks the join as complete, and otherwise playback resumes at
            // transition.resume. Scene actors are pinned each tick without a distance check.
            if (state.transition != null) {
                state.elapsed++;
                state.clock = tick;
                if (state.elapsed >= state.transition.ticks) {
                    if (state.transition.leaving) {
                        stop(server, state.id, "finished");
                        continue;
                    }
                    double resume = state.transition.resume;
                    if (state.transition.joining) {
                        state.joinElapsed = SessionState.ENTRY;
                        state.joinComplete = true;
                    }
                    state.transition = null;
                    state.elapsed = resume;
                }
                for (SessionState.Actor actor : state.actors) {
                    if (!state.sceneActive(actor.id)) continue;
                    ServerPlayer player = server.getPlayerList().getPlayer(actor.id);
                    Vec3 at = state.target(actor, state.elapsed, SessionState.ENTRY);
                    player.setPos(at.x, at.y, at.z);
                    float yaw = state.heading(actor, state.elapsed, SessionState.ENTRY);
                    player.setYRot(yaw);
                    player.setYHeadRot(yaw);
                    player.yBodyRot = yaw;
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0;
                }
                // While the transition continues, state is published every 4 ticks; the tick on
                // which it ends always publishes.
                if (state.transition != null && tick - run.lastUpdate < 4) {
                    continue;
                }
                run.lastUpdate = tick;
                publish(server, state);
                continue;
            }
            // The loop phase and pass are captured before advancing so that a change forces an
            // immediate publish.
            int loopPhase = state.loop == null ? -1 : state.loop.phase;
            int loopPass = state.loop == null ? 0 : state.loop.pass;
            // Scenes with a pause tick stop there once: for a pauseTick of 40, elapsed is clamped
            // at 52 and progress resets. A paused scene resumes only after 100 consecutive ticks
            // of held petting, each with a pet command no older than 6 ticks. Help scenes never
            // pause.
            int pause = Clip.get(state.action, false).pauseTick();
            if (!state.helping && !state.paused && pause >= 0 && !state.pauseCompleted
                    && state.elapsed >= SessionState.ENTRY + pause) {
                state.elapsed = SessionState.ENTRY + pause;
                state.paused = true;
                state.progress = 0;
            }
            if (state.paused) {
                if (tick - run.lastPet > 6) {
                    state.pressure = false;
                }
                if (run.petDown && tick - run.lastPet <= 6) {
                    state.progress++;
                } else {
                    state.progress = 0;
                }
                if (state.progress >= 100) {
                    state.paused = false;
                    state.pauseCompleted = true;
                    run.petDown = false;
                }
            } else {
                state.advanceScene(tick);
            }
            state.clock = tick;
            // A scene that has somehow run more than 12 ticks past its normal end is stopped as
            // finished.
            if (state.elapsed > 12 + state.duration() + 12) {
                stop(server, state.id, "finished");
                continue;
            }
            // Scene actors more than 8 blocks from their target stop the session; otherwise they
            // are placed on it. Positions include the join timing.
            boolean invalid = false;
            for (SessionState.Actor actor : state.actors) {
                if (!state.sceneActive(actor.id)) continue;
                ServerPlayer player = server.getPlayerList().getPlayer(actor.id);
                Vec3 target = state.target(actor, state.elapsed, state.joinTime(tick, 0));
                if (player.position().distanceTo(target) > 8) {
                    invalid = true;
                    break;
                }
                player.setPos(target.x, target.y, target.z);
                float yaw = state.heading(actor, state.elapsed, state.joinTime(tick, 0));
                player.setYRot(yaw);
                player.setYHeadRot(yaw);
                player.yBodyRot = yaw;
                player.setDeltaMovement(Vec3.ZERO);
                player.fallDistance = 0;
            }
            if (invalid) {
                stop(server, state.id, "stopped");
                continue;
            }
            if (tick - run.lastUpdate >= 4
                    || state.loop != null && (state.loop.phase != loopPhase || state.loop.pass != loopPass)) {
                run.lastUpdate = tick;
                publish(server, state);
            }
        }
    }

    /**
     * Removes the session and always releases the id, which also clears a stray reservation with
     * no session. Relationship credit is given only for sessions that reached their affection
     * moment or their slept flag, or that have neither kind of playback. Each saved player gets
     * their gravity and physics flags back. The teleport happens only when the player is
     * scene-active, alive, still the same online instance and in the saved dimension. Every saved
     * player receives the reason.
     */
    private static void stop(MinecraftServer server, UUID id, String reason) {
        Running run = RUNNING.remove(id);
        CONSENT.release(id);
        if (run == null) {
            return;
        }
        if ((run.state.affection == null || run.affectionMoment >= 0)
                && (run.state.sleep == null || run.slept)) {
            RelationshipServer.finished(server, run.state, reason,
                    server.overworld().getGameTime() - run.born, run.affectionMoment);
        }
        for (Saved saved : run.saved) {
            ServerPlayer player = saved.player;
            player.setNoGravity(saved.noGravity);
            player.noPhysics = saved.noPhysics;
            player.fallDistance = 0;
            if (run.state.sceneActive(player.getUUID()) && player.isAlive()
                    && server.getPlayerList().getPlayer(player.getUUID()) == player
                    && player.level().dimension().equals(saved.dimension)) {
                boolean recovered = run.state.helping && reason.equals("finished");
                // Exit choice: sleep sessions use the bed's exits by slot; other sessions use the
                // leave transition's target when leaving and otherwise the current position. Help
                // scenes keep the victim's recovered spot on "finished" and otherwise return
                // players to where they started.
                Vec3 desired = run.sleepBed != null ? run.state.initiator().id.equals(player.getUUID())
                        ? run.sleepBed.playerExit() : run.sleepBed.npcExit() : !run.state.helping
                        ? run.state.transition != null && run.state.transition.leaving
                        ? run.state.transition.to.get(run.state.actor(player.getUUID()).slot)
                        : player.position() : recovered ? player.position() : saved.position;
                Vec3 at = sceneExit(player, desired, saved.position);
                player.setDeltaMovement(Vec3.ZERO);
                player.fallDistance = 0;
                // Help scenes that did not finish restore the saved yaw and pitch; every other
                // case keeps the current yaw and levels the pitch to 0.
                player.connection.teleport(at.x, at.y, at.z,
                        run.state.helping && !recovered ? saved.yaw : player.getYRot(),
                        run.state.helping && !recovered ? saved.pitch : 0);
            }
            message(player, reason);
        }
        // The stop notice goes to every online player, not only those in the session's level.
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            send(viewer, "stop", id);
        }
        TogetherServer.stop(run.together);
        if (run.state.helping) {
            // The victim is the second saved entry; success is reported only for the "finished"
            // reason.
            DownedServer.helpFinished(run.saved.get(1).player, id, reason.equals("finished"));
        }
        if (run.state.sleep != null) {
            for (Saved saved : run.saved) {
                saved.player.serverLevel().updateSleepingPlayerList();
            }
        }
        HelpAudit.finished(run.state, reason);
    }

    /**
     * Finds a free standing-pose spot near desired, falling back toward fallback. Block collision
     * shapes are gathered only inside build height and only where sceneLoaded passes, and a box
     * outside build height yields no shapes. A candidate box fits only if it is loaded and
     * collision-free.
     */
    private static Vec3 sceneExit(ServerPlayer player, Vec3 desired, Vec3 fallback) {
        return SceneExitPlacement.resolve(desired, fallback, player.getDimensions(Pose.STANDING),
                box -> {
                    ArrayList<AABB> shapes = new ArrayList<>();
                    if (box.maxY <= player.level().getMinBuildHeight()
                            || box.minY >= player.level().getMaxBuildHeight()) {
                        return shapes;
                    }
                    AABB query = new AABB(box.minX,
                            Math.max(box.minY, player.level().getMinBuildHeight()), box.minZ,
                            box.maxX,
                            Math.min(box.maxY, player.level().getMaxBuildHeight()), box.maxZ);
                    if (sceneLoaded(player, query)) {
                        for (VoxelShape shape : player.level().getBlockCollisions(player, query)) {
                            shapes.addAll(shape.toAabbs());
                        }
                    }
                    return shapes;
                },
                box -> sceneLoaded(player, box)
                        && player.level().noBlockCollision(player, box.deflate(0.00001)));
    }

    /**
     * Ends whatever the player is reserved for: a pending invite is cancelled, anything else is
     * stopped. The player's consent entries, throttle timestamp and prank cooldown are then
     * dropped.
     */
    static void remove(ServerPlayer player) {
        UUID session = CONSENT.reserved(player.getUUID());
        if (session != null) {
            ConsentBook.Invite invite = CONSENT.get(session);
            if (invite != null) {
                cancelInvite(player.server, invite, "cancelled");
            } else {
                stop(player.server, session, "stopped");
            }
        }
        CONSENT.removePlayer(player.getUUID());
        LAST_COMMAND.remove(player.getUUID());
        PRANK_COOLDOWN.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            remove(player);
        }
    }

    /**
     * By the time this fires the player is already in the new dimension, so stop() skips the
     * teleport for them and only restores flags.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            remove(player);
        }
    }

    /**
     * Damage to a player in a together session is allowed to pass without ending it, and the
     * action-6 recipient, whose physics are disabled, is spared in-wall damage. Damage to any
     * other player runs remove(), which ends their invite or session and also clears their
     * throttle and prank cooldown.
     */
    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SessionState state = session(player.getUUID());
        if (state != null && Actions.together(state.action)) {
            if (state.action == 6 && state.recipient().id.equals(player.getUUID())
                    && event.getSource().is(DamageTypes.IN_WALL)) {
                event.setCanceled(true);
            }
            return;
        }
        remove(player);
    }

    /**
     * A player who starts tracking someone in a running session receives that session's state
     * directly, so they can show it without waiting for the next broadcast.
     */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof ServerPlayer target)) {
            return;
        }
        UUID session = CONSENT.reserved(target.getUUID());
        Running run = session == null ? null : RUNNING.get(session);
        if (run != null) {
            send(player, "session", run.state);
        }
    }

    /**
     * After the server has stopped, saved flags are restored and together runs stopped without
     * teleports or messages, then every map is emptied.
     */
    @SubscribeEvent
    public static void shutdown(ServerStoppedEvent event) {
        for (Running run : RUNNING.values()) {
            for (Saved s : run.saved) {
                s.player.setNoGravity(s.noGravity);
                s.player.noPhysics = s.noPhysics;
            }
            TogetherServer.stop(run.together);
        }
        RUNNING.clear();
        CONSENT.clear();
        LAST_COMMAND.clear();
        SLEEP_OFFERS.clear();
        PRANK_COOLDOWN.clear();
    }

    /**
     * While the server is stopping, sleep and affection sessions go through the full stop(), with
     * exit placement and bed list updates, while the server can still do that. Everything else is
     * left for the post-stop cleanup.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Running run : List.copyOf(RUNNING.values())) {
            if (run.state.sleep == null && run.state.affection == null) continue;
            stop(event.getServer(), run.state.id, "stopped");
        }
    }

    private InteractionServer() {}
}
