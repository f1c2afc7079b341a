/*
 * Blends a player's arms toward a touch contact point on another player, adds an animation layer
 * that switches first-person rendering to the full third-person model, and installs the scene
 * camera provider. The touch path runs from touchPose or fading through touch(), which creates,
 * updates or drops a per-UUID TouchBlend in the shared TOUCH map. Each TouchBlend samples the
 * session at most once per render instant and drives a spring whose value becomes the arm weight.
 * register runs on client setup before these hooks are used, and clear resets all shared touch
 * state.
 */
package pro.lordara.lovsplayer.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.PairCollision;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.body.TouchSpring;
import pro.lordara.lovsplayer.npc.BoneTransform;

/** Client-side player animation hooks: touch arm blending, visibility layer and scene camera. */
public final class PlayerAnimation {
    /**
     * Used by the visibility layer in first person: both arms are drawn but held items are hidden.
     */
    private static final FirstPersonConfiguration FIRST = new FirstPersonConfiguration()
            .setShowRightArm(true).setShowLeftArm(true)
            .setShowRightItem(false).setShowLeftItem(false);
    /**
     * Keyed by player UUID; an entry exists only while a touch is active or its spring is still
     * fading out, and is removed once the weight is 0.002 or below.
     */
    private static final Map<UUID, TouchBlend> TOUCH = new HashMap<>();

    private PlayerAnimation() {
    }

    /** Per-player arm blend toward the touch contact point, smoothed by a spring. */
    static final class TouchBlend {
        final TouchSpring spring = new TouchSpring();
        final SceneTouchArm arm = new SceneTouchArm();
        SessionState state;
        /**
         * NaN until the first sample, so the first update always runs.
         */
        double sampled = Double.NaN;
        /**
         * Spring position clamped to [0, 1]; for example a spring value of 1.08 becomes 1 and
         * -0.03 becomes 0.
         */
        float weight;

        void update(AbstractClientPlayer player) {
            // Game time plus partial tick gives a continuous clock, so repeated calls within the
            // same frame see the same value and skip resampling.
            double now = (double) player.level().getGameTime() + Minecraft.getInstance().getTimer()
                    .getGameTimeDeltaPartialTick(true);
            if (Double.isFinite(sampled) && now <= sampled) {
                return;
            }
            sampled = now;
            SessionState next = InteractionClient.forPlayer(player.getUUID());
            // Keeps the last session with action 4, so the arm still has a target to fade toward
            // after the session ends or changes.
            if (next != null && next.action == 4) {
                state = next;
            }
            // Target is 1 only while the session has action 4, touching, zone 11 and mode 1,
            // otherwise 0; the spring eases the weight between the two.
            spring.sample(now, next != null && next.action == 4
                            && next.touching && next.zone == 11 && next.mode == 1 ? 1F : 0F,
                    0F, 0F);
            weight = Math.max(0F, Math.min(1F, spring.x));
        }
    }

    /**
     * Returns null when no blend is needed, and callers then fall back to the base pose.
     */
    private static TouchBlend touch(AbstractClientPlayer p) {
        TouchBlend b = TOUCH.get(p.getUUID());
        SessionState s = InteractionClient.forPlayer(p.getUUID());
        // Unlike TouchBlend.update, this also requires the player to be the session's initiator.
        boolean active = s != null && s.action == 4 && s.touching && s.zone == 11 && s.mode == 1
                && s.initiator().id.equals(p.getUUID());
        // A blend is only created while active, so inactive players never get an entry.
        if (b == null) {
            if (!active) {
                return null;
            }
            b = new TouchBlend();
            TOUCH.put(p.getUUID(), b);
        }
        b.update(p);
        // An inactive blend is kept until its weight reaches 0.002, letting the arm ease back
        // instead of snapping.
        if (!active && b.weight <= 0.002F) {
            TOUCH.remove(p.getUUID());
            return null;
        }
        return b;
    }

    /**
     * True while this player is the initiator of the remembered session and the arm still carries
     * visible weight.
     */
    static boolean fading(AbstractClientPlayer p) {
        TouchBlend b = touch(p);
        return b != null && b.state != null && b.state.initiator().id.equals(p.getUUID())
                && b.weight > 0.002F;
    }

    public static void clear() {
        TOUCH.clear();
        ScenePetClient.clear();
        PlayerTouchReaction.clear();
    }

    /**
     * Returns base unchanged whenever anything needed for the pose is missing; otherwise returns a
     * new map with the arm solved toward the contact point.
     */
    static Map<String, BoneTransform> touchPose(AbstractClientPlayer p,
                                                Map<String, BoneTransform> base, float partial) {
        TouchBlend b = touch(p);
        if (b == null) {
            return base;
        }
        SessionState s = b.state;
        if (s == null || b.weight <= 0.002F || !s.initiator().id.equals(p.getUUID())) {
            return base;
        }
        Player target = p.level().getPlayerByUUID(s.recipient().id);
        if (target == null) {
            return base;
        }
        // Contact coordinates are relative to the target's body; rotating them by the target's
        // body yaw turns them into a world offset added to the target's interpolated position.
        Vec3 offset = new Vec3(s.contactX, s.contactY, s.contactZ)
                .yRot(-(float) Math.toRadians(target.yBodyRot));
        Vec3 at = target.getPosition(partial).add(offset);
        Vec3 pos = p.getPosition(partial);
        // begin must precede solve; it sets the base pose, the player's position and body yaw, and
        // whether the slim arm model is used.
        b.arm.begin(base, (float) pos.x, (float) pos.y, (float) pos.z, p.yBodyRot,
                p.getSkin().model() == PlayerSkin.Model.SLIM);
        return new HashMap<>(b.arm.solve(new Vector3f((float) at.x, (float) at.y, (float) at.z),
                170F, b.weight));
    }

    /**
     * Wires the client session and downed lookups into PairCollision, adds the Visibility layer at
     * priority 10100 to every player's animation stack, and installs the camera hooks.
     */
    public static void register() {
        PairCollision.clientSession = InteractionClient::forPlayer;
        PairCollision.clientDowned = id -> DownedClient.get(id) != null;
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register(
                (PlayerAnimationAccess.AnimationRegister) (player, stack) -> stack.addAnimLayer(10100, new Visibility(player)));
        SceneCameraBridge.mouse = InteractionClient::mouse;
        SceneCameraBridge.installFullBody(() -> {
            LocalPlayer p = Minecraft.getInstance().player;
            return p != null && AvatarRenderer.fullBody(p);
        });
        // Returns a camera position override, or null to keep the vanilla camera; only applies in
        // first person, checked in fixed order: downed, touch camera, action 5 recipient, action 6
        // recipient, then any active scene.
        SceneCameraBridge.install((camera, partial) -> {
            Minecraft mc = Minecraft.getInstance();
            SessionState s = InteractionClient.local();
            if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) {
                return null;
            }
            if (DownedClient.local() != null) {
                return AvatarRenderer.downedEye(mc.player, partial).position();
            }
            if (InteractionClient.touchCamera()) {
                return AvatarRenderer.touchEye(mc.player, partial).position();
            }
            if (s != null && s.action == 5 && s.recipient().id.equals(mc.player.getUUID())) {
                // For action 5 the eye is the together position lifted by the player's eye height.
                return TogetherClient.position(s, mc.player, partial)
                        .add(0, mc.player.getEyeHeight(), 0);
            }
            if (s != null && s.action == 6 && s.recipient().id.equals(mc.player.getUUID())) {
                return AvatarRenderer.togetherEye(mc.player, s, partial).position();
            }
            return s != null && s.sceneActive(mc.player.getUUID())
                    ? AvatarRenderer.eye(mc.player, s, partial).position()
                    : null;
        });
    }

    /**
     * Changes no bones; while active it only switches first-person rendering to the third-person
     * model with the FIRST configuration.
     */
    private record Visibility(AbstractClientPlayer player) implements IAnimation {
        /**
         * Active exactly when the avatar renderer draws the full body for this player.
         */
        @Override public boolean isActive() {
            return AvatarRenderer.fullBody(player);
        }

        @Override public void setupAnim(float partial) {
        }

        @Override public Vec3f get3DTransform(
                String bone, TransformType type, float partial, Vec3f base) {
            return base;
        }

        @Override public FirstPersonMode getFirstPersonMode(float partial) {
            return FirstPersonMode.THIRD_PERSON_MODEL;
        }

        @Override public FirstPersonConfiguration getFirstPersonConfiguration(float partial) {
            return FIRST;
        }
    }
}
