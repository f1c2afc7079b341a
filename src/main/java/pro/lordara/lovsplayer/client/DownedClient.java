/*
 * Holds the latest downed state per victim as received from JSON, stamped with the client game
 * time on arrival so the server clock can be extrapolated. tick drops states from another
 * dimension or more than 40 ticks past expiry. While the local player is downed, tick freezes
 * movement, facing and the attack, use and sprint keys, and receive snaps the player to the
 * state's position and closes the listed screens. mouse drives the orbit angles that camera
 * applies. hud shows either the local countdown or a prompt for the nearest downed player that
 * nearby finds can be activated.
 */
package pro.lordara.lovsplayer.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import pro.lordara.lovsplayer.DownedState;
import pro.lordara.lovsplayer.anim.Clip;

/** Tracks downed states on the client, orbits the camera of a downed local player and draws the HUD prompts. */
public final class DownedClient {
    /**
     * received is the level game time at arrival, which clock uses to advance the state's clock.
     */
    private record Entry(DownedState state, long received) {}

    private static final Map<UUID, Entry> STATES = new HashMap<>();
    /**
     * Long.MIN_VALUE never equals a real start, so the first state for the local player always
     * initialises the orbit.
     */
    private static long orbitStarted = Long.MIN_VALUE;
    private static float orbitYaw;
    private static float orbitPitch;

    public static DownedState get(UUID player) {
        var e = STATES.get(player);
        var level = Minecraft.getInstance().level;
        // States from another dimension read as null, as if the player were not downed.
        return e != null && level != null && e.state.dimension().equals(level.dimension().location().toString()) ? e.state : null;
    }

    public static DownedState local() {
        var player = Minecraft.getInstance().player;
        return player == null ? null : get(player.getUUID());
    }

    public static void receive(String json) {
        var state = Clip.JSON.fromJson(json, DownedState.class);
        var mc = Minecraft.getInstance();
        if (mc.level == null || state == null) return;
        STATES.put(state.victim(), new Entry(state, mc.level.getGameTime()));
        if (mc.player != null && state.victim().equals(mc.player.getUUID())) {
            // The orbit resets only when started changes, so repeated updates for the same downing
            // keep the user's camera angle; a new downing starts at the victim's yaw with pitch
            // 25.
            if (orbitStarted != state.started()) {
                orbitStarted = state.started();
                orbitYaw = state.yaw();
                orbitPitch = 25.0F;
            }
            if (mc.screen instanceof WheelScreen || mc.screen instanceof AnimationScreen
                    || mc.screen instanceof AppearanceScreen || mc.screen instanceof InvitationScreen) {
                mc.setScreen(null);
            }
            mc.player.setPos(state.x(), state.y(), state.z());
        }
    }

    public static void remove(String json) {
        // The removal payload is just the victim's UUID as JSON.
        STATES.remove(Clip.JSON.fromJson(json, UUID.class));
    }

    public static void clear() {
        STATES.clear();
        // Resetting orbitStarted makes the next downing re-initialise the orbit angles.
        orbitStarted = Long.MIN_VALUE;
    }

    /** Orbits the camera in third person while the local player is downed; returns whether the input was consumed. */
    public static boolean mouse(double dx, double dy) {
        // Returns false when not downed so normal mouse look proceeds.
        if (local() == null) return false;
        var options = Minecraft.getInstance().options;
        // In first person the input is still consumed but the orbit stays put; non-finite deltas
        // are ignored so a NaN cannot poison the angles.
        if (!options.getCameraType().isFirstPerson() && Double.isFinite(dx) && Double.isFinite(dy)) {
            // A dx of 100 turns the orbit 13 degrees, wrapped into -180..180; pitch stays within
            // ±89.
            orbitYaw = Mth.wrapDegrees(orbitYaw + (float) dx * .13F);
            orbitPitch = Mth.clamp(orbitPitch + (float) dy * .13F, -89F, 89F);
        }
        return true;
    }

    /**
     * It sets the orbit angles with no downed check of its own, so it overrides the view whenever
     * it is called.
     */
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        event.setYaw(orbitYaw);
        event.setPitch(orbitPitch);
        event.setRoll(0);
    }

    /** Server clock advanced by the ticks elapsed since the state was received. */
    private static long clock(DownedState state) {
        var e = STATES.get(state.victim());
        var level = Minecraft.getInstance().level;
        // With clock 1000 received at game time 500 and the level now at 520, the result is 1020;
        // Math.max keeps it from going back if game time drops.
        return state.clock() + (e == null || level == null ? 0 : Math.max(0, level.getGameTime() - e.received));
    }

    public static void tick() {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        // The 40-tick grace keeps a state briefly after its expiry.
        STATES.values().removeIf(e -> !e.state.dimension().equals(mc.level.dimension().location().toString())
                || clock(e.state) > e.state.expires() + 40L);
        var local = local();
        // Everything below runs only while the local player is downed.
        if (local == null || mc.player == null) return;
        mc.player.setDeltaMovement(Vec3.ZERO);
        mc.player.fallDistance = 0;
        mc.player.setSprinting(false);
        mc.player.setYRot(local.yaw());
        mc.player.yBodyRot = local.yaw();
        mc.player.setYHeadRot(local.yaw());
        mc.player.setXRot(0);
        // Releasing these every tick stops held keys from acting while downed.
        mc.options.keyAttack.setDown(false);
        mc.options.keyUse.setDown(false);
        mc.options.keySprint.setDown(false);
    }

    public static AbstractClientPlayer nearby() {
        var mc = Minecraft.getInstance();
        // No prompt while the local player is dead, a spectator, downed, in an interaction or
        // holding an invitation.
        if (mc.player == null || mc.level == null || !mc.player.isAlive() || mc.player.isSpectator()
                || local() != null || InteractionClient.local() != null
                || InteractionClient.invitation != null) return null;
        AbstractClientPlayer best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (var player : mc.level.players()) {
            var state = get(player.getUUID());
            if (state == null) continue;
            double distance = player.distanceToSqr(mc.player);
            // Distance is squared. Candidates no closer than the current best are skipped before
            // canActivate runs, so the result is the closest activatable player.
            if (distance >= bestDistance) continue;
            if (state.canActivate(mc.player.getUUID(), clock(state), true, distance, mc.player.hasLineOfSight(player), false)) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    public static void hud(GuiGraphics graphics) {
        var mc = Minecraft.getInstance();
        var local = local();
        int y = graphics.guiHeight() - 90;
        // While downed, only the countdown is drawn and the activation prompt is skipped.
        if (local != null) {
            graphics.drawCenteredString(mc.font, InteractionClient.text("downed.timer", local.seconds(clock(local))),
                    graphics.guiWidth() / 2, y, -11372);
            return;
        }
        var target = nearby();
        if (target == null) return;
        var prompt = InteractionClient.text("downed.activate", PlayerKeys.OPEN.getTranslatedKeyMessage());
        var lines = mc.font.split(prompt, Math.min(300, graphics.guiWidth() - 24));
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawCenteredString(mc.font, lines.get(i), graphics.guiWidth() / 2, y + i * 10, -11372);
        }
    }

    private DownedClient() {
    }
}
