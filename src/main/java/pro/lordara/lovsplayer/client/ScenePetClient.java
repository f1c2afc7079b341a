/*
 * Keeps client-side petting state per scene session. A state is created only while a session is
 * paused, and it copies the clip's touch point at the pause tick. Every public query goes through
 * state(), which creates, refreshes or drops the state and advances it to the current game time
 * before pose, contact or weight reads it. mouse moves the local cursor, and input sends
 * focus-gated key and button flags. prune drops states whose session no longer exists.
 */
package pro.lordara.lovsplayer.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import pro.lordara.lovsplayer.Actions;
import pro.lordara.lovsplayer.Appearance;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.ScenePetPoint;
import pro.lordara.lovsplayer.anim.SceneTouchMotion;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;

/** Client-side petting touch state. */
public final class ScenePetClient {
    public static final class State extends SceneTouchMotion {
        public UUID owner;
        public UUID session;
        public int npc, pass;
        public ScenePetPoint point;
        public float cursorX, cursorY;
        public boolean preview, pressure;
        /**
         * -1 while held; set to the game time when the session unpauses, so the touch motion can
         * finish from that moment.
         */
        public long release = -1;
        public final SceneTouchRuntime touch = new SceneTouchRuntime();
    }

    public record TouchActor(Map<String, BoneTransform> pose, Vec3 position, float yaw, boolean slim) {}
    /**
     * States are keyed by session id; bodies by player UUID.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, BodyData> BODIES = new HashMap<>();

    private static State state(SessionState session, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Non-scene, dynamic or transitioning sessions never have petting state.
        if (mc.level == null || session == null || !Actions.scene(session.action)
                || Actions.dynamic(session.action) || session.transition != null) return null;
        State state = STATES.get(session.id);
        int pass = session.loop == null ? 0 : session.loop.pass;
        // Re-pausing after a release, or in a later loop pass, discards the old state so a new one
        // is built.
        if (state != null && session.paused && (state.release >= 0 || state.pass != pass)) {
            STATES.remove(session.id);
            state = null;
        }
        if (state == null) {
            // An unpaused session with no existing state stays without one.
            if (!session.paused) return null;
            Player target = mc.level.getPlayerByUUID(session.recipient().id);
            if (target == null) return null;
            state = new State();
            state.owner = session.initiator().id;
            state.session = session.id;
            state.npc = target.getId();
            state.pass = pass;
            // orElseThrow fails if the clip has no touch point at its pause tick. The copy keeps
            // normalize from changing the clip's own point.
            state.point = Clip.get(session.action, false).original.touchPoints().stream()
                    .filter(p -> p.tick == Clip.get(session.action, false).pauseTick()).findFirst().orElseThrow().copy();
            state.point.normalize(Integer.MAX_VALUE);
            state.cursorX = session.dragX;
            state.cursorY = session.dragY;
            STATES.put(session.id, state);
        }
        // Set only once, on the first call after the session unpauses.
        if (!session.paused && state.release < 0) state.release = mc.level.getGameTime();
        boolean mine = mc.player != null && state.owner.equals(mc.player.getUUID());
        state.pressure = session.pressure;
        // For the local initiator with no screen open, the live left mouse button replaces the
        // synced pressure.
        if (mine && mc.screen == null) {
            state.pressure = GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        }
        // The local owner uses its own cursor; everyone else follows the session's synced drag.
        state.advance(mc.level.getGameTime(), partialTick, mine ? state.cursorX : session.dragX,
                mine ? state.cursorY : session.dragY, state.pressure, state.release);
        return state;
    }

    /**
     * Applies only to the initiator, and falls back to the original pose when there is no state,
     * the weight is zero or the update is empty.
     */
    public static Map<String, BoneTransform> pose(UUID owner, Map<String, BoneTransform> original, float partialTick) {
        SessionState session = InteractionClient.forPlayer(owner);
        if (session == null || !session.initiator().id.equals(owner)) return original;
        State state = state(session, partialTick);
        if (state == null || state.weight <= 0) return original;
        var result = state.touch.update(state, partialTick);
        return result.isEmpty() ? original : result;
    }

    /**
     * Unlike pose, this returns the runtime even at zero weight, after updating it for the
     * recipient.
     */
    public static SceneTouchRuntime contact(UUID target, float partialTick) {
        SessionState session = InteractionClient.forPlayer(target);
        if (session == null || !session.recipient().id.equals(target)) return null;
        State state = state(session, partialTick);
        if (state == null) return null;
        state.touch.update(state, partialTick);
        return state.touch;
    }

    public static float weight(UUID owner, float partialTick) {
        SessionState session = InteractionClient.forPlayer(owner);
        if (session == null || !session.initiator().id.equals(owner)) return 0.0F;
        State state = state(session, partialTick);
        return state == null ? 0.0F : state.weight;
    }

    /**
     * Needs no pause. Pose, position and heading come from the actor's rig at the session time.
     */
    public static TouchActor touchActor(UUID owner, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        SessionState session = InteractionClient.forPlayer(owner);
        if (session == null || !Actions.scene(session.action) || mc.level == null) return null;
        SessionState.Actor actor = session.actor(owner);
        if (!(mc.level.getPlayerByUUID(owner) instanceof AbstractClientPlayer player)) return null;
        double time = session.time(mc.level.getGameTime(), partialTick);
        Map<String, BoneTransform> pose = actor.rigPose(session.action, time, session.duration());
        return new TouchActor(pose, actor.target(session.action, time), actor.heading(session.action, time),
                player.getSkin().model() == PlayerSkin.Model.SLIM);
    }

    /**
     * Cached per player, but the slim flag and breast data are refreshed on every call.
     */
    public static BodyData body(AbstractClientPlayer player) {
        BodyData data = BODIES.computeIfAbsent(player.getUUID(), id -> Appearance.sceneRig());
        data.slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        data.breast = AppearanceClient.get(player.getUUID());
        return data;
    }

    /**
     * Returns true when the movement was used for petting. Example: 100 pixels at GUI scale 2
     * gives 0.6.
     */
    public static boolean mouse(double deltaX, double deltaY) {
        SessionState session = InteractionClient.local();
        Minecraft mc = Minecraft.getInstance();
        if (session == null || !session.paused || !session.initiator().id.equals(mc.player.getUUID())) return false;
        State state = state(session, 0.0F);
        if (state == null) return false;
        state.touch.move(state, deltaX / mc.getWindow().getGuiScale() * 0.012D,
                deltaY / mc.getWindow().getGuiScale() * 0.012D);
        return true;
    }

    public static void input(SessionState session) {
        Minecraft mc = Minecraft.getInstance();
        State state = state(session, 0.0F);
        if (state == null) return;
        boolean focus = mc.screen == null && mc.isWindowActive();
        // Bit 1 is the open key and bit 2 the left mouse button; both count only when no screen is
        // open and the window has focus.
        int flags = (focus && PlayerKeys.OPEN.isDown() ? 1 : 0)
                | (focus && GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT)
                == GLFW.GLFW_PRESS ? 2 : 0);
        InteractionClient.send(6, session.id, 0, flags, state.cursorX, state.cursorY);
    }

    /**
     * Drops all states and bodies, whereas prune only removes states whose session is gone.
     */
    public static void clear() { STATES.clear(); BODIES.clear(); }
    public static void prune() { STATES.keySet().removeIf(id -> !InteractionClient.SESSIONS.containsKey(id)); }
    private ScenePetClient() {}
}
