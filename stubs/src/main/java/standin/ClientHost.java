// Host stand-in: the client side of NeoForge for lovsplayer (client registration, the Minecraft singleton, client ticks, frames, input).
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Start: {@code ClientHost.start(runDir)} builds the Minecraft singleton, loads the mod as a client
 * (Host, Dist.CLIENT), posts the client registration events and starts the integrated server; then
 * {@link #joinLocal} (the local player with this client) and {@link #joinRemote} (others),
 * {@link #tick()} (server tick, then the client tick), {@link #frame(float)} (one rendered frame),
 * the input methods, {@link #logOut()} and {@link #stop()}.
 */
public final class ClientHost implements ClientLink {
    public final Host host;
    public final Minecraft mc;
    /** The local player's server side (null before joinLocal and after logOut). */
    public ServerPlayer serverPlayer;
    /** The client copy of every server player in the local player's level. */
    public final Map<ServerPlayer, AbstractClientPlayer> mirrors = new LinkedHashMap<>();
    public final MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
    /** The last frame's GUI: the texts the HUD and the screen drew. */
    public GuiGraphics gui;
    /** Players drawn in the last frame. */
    public final List<AbstractClientPlayer> rendered = new ArrayList<>();
    /** Vertices the last frame's world pass drew. */
    public int lastVertices;

    private ClientHost(Path runDir, Class<?> modClass) {
        mc = new Minecraft();
        mc.windowActive = true;
        mc.gameRenderer = new GameRenderer();
        mc.textureManager = new TextureManager();
        mc.entityRenderDispatcher = new EntityRenderDispatcher(new EntityModelSet());
        host = modClass == null ? Host.load(Dist.CLIENT, runDir) : Host.load(Dist.CLIENT, runDir, modClass);
        host.modBus.post(new RegisterKeyMappingsEvent());
        KeyMapping.resetMapping();
        host.modBus.post(new FMLClientSetupEvent());
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        host.modBus.post(new EntityRenderersEvent.AddLayers(dispatcher.getSkinMap(), dispatcher.entityModels));
        Host.client = this;
        host.startServer();
    }

    /** Loads the @Mod class on the class path as a client and starts its integrated server. */
    public static ClientHost start(Path runDir) {
        return new ClientHost(runDir, null);
    }

    public static ClientHost start(Path runDir, Class<?> modClass) {
        return new ClientHost(runDir, modClass);
    }

    // ---- ClientLink ----

    @Override
    public Player player() {
        return mc.player;
    }

    // ---- players ----

    /** The offline-mode profile for a name (the UUID vanilla gives offline players). */
    public static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** The integrated server's owner joins: its ServerPlayer in the overworld, the client level and LocalPlayer, then login. */
    public LocalPlayer joinLocal(String name) {
        GameProfile profile = profile(name);
        host.server.setSingleplayerProfile(profile);
        serverPlayer = new ServerPlayer(host.server, host.server.overworld(), profile);
        ServerLevel level = serverPlayer.serverLevel();
        mc.level = new ClientLevel(level.dimension(), level.dimensionType());
        LocalPlayer local = new LocalPlayer(mc.level, profile);
        mc.player = local;
        mc.cameraEntity = local;
        mc.connection = new ClientPacketListener();
        mc.level.addFreshEntity(local);
        mirrors.put(serverPlayer, local);
        PlayerAnimationAccess.getPlayerAnimLayer(local);
        copy(serverPlayer, local, true);
        host.logInLocal(serverPlayer);
        sync();
        return local;
    }

    /** Another player joins the server (in the overworld); the client sees it as a RemotePlayer. */
    public RemotePlayer joinRemote(String name) {
        ServerPlayer player = new ServerPlayer(host.server, host.server.overworld(), profile(name));
        host.logIn(player);
        sync();
        return (RemotePlayer) mirrors.get(player);
    }

    /** The server side of a client player. */
    public ServerPlayer serverOf(AbstractClientPlayer player) {
        for (var e : mirrors.entrySet()) if (e.getValue() == player) return e.getKey();
        return null;
    }

    /** The client copy of a server player (null when not in the local player's level). */
    public AbstractClientPlayer clientOf(ServerPlayer player) {
        return mirrors.get(player);
    }

    /** Makes the client's copies match the server: players joining, leaving and their state; the level's time. */
    public void sync() {
        if (serverPlayer == null || mc.level == null) return;
        ServerLevel level = serverPlayer.serverLevel();
        if (mc.level.dimension() != level.dimension()) {
            mc.level = new ClientLevel(level.dimension(), level.dimensionType());
            for (AbstractClientPlayer p : mirrors.values()) if (p != mc.player) p.remove(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
            mirrors.keySet().retainAll(List.of(serverPlayer));
            mc.player.setLevel(mc.level);
            mc.level.addFreshEntity(mc.player);
        }
        mc.level.mirror = level;
        mc.level.setGameTime(level.getGameTime());
        mc.level.setDayTime(level.getDayTime());
        List<ServerPlayer> present = host.players().stream().filter(p -> p.level() == level).toList();
        for (var it = mirrors.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (e.getKey() != serverPlayer && !present.contains(e.getKey())) {
                mc.level.removeEntity(e.getValue());
                e.getValue().remove(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                it.remove();
            }
        }
        for (ServerPlayer p : present) {
            AbstractClientPlayer copy = mirrors.get(p);
            if (copy == null) {
                copy = new RemotePlayer(mc.level, p.getGameProfile());
                mc.level.addFreshEntity(copy);
                mirrors.put(p, copy);
                PlayerAnimationAccess.getPlayerAnimLayer(copy);
                copy(p, copy, true);
            } else {
                copy(p, copy, false);
            }
        }
    }

    /** One server player's state onto its client copy; the old position and rotations keep the previous copy for interpolation. */
    private static void copy(ServerPlayer from, AbstractClientPlayer to, boolean fresh) {
        to.setId(from.getId());
        if (fresh) {
            to.moveTo(from.getX(), from.getY(), from.getZ(), from.getYRot(), from.getXRot());
            to.setOldPosAndRot();
            to.yBodyRot = from.yBodyRot;
            to.yHeadRot = from.yHeadRot;
        } else {
            to.setOldPosAndRot();
            to.setPos(from.getX(), from.getY(), from.getZ());
            to.setYRot(from.getYRot());
            to.setXRot(from.getXRot());
        }
        to.yBodyRotO = to.yBodyRot;
        to.yBodyRot = from.yBodyRot;
        to.yHeadRotO = to.yHeadRot;
        to.yHeadRot = from.yHeadRot;
        to.oAttackAnim = to.attackAnim;
        to.attackAnim = from.attackAnim;
        to.setDeltaMovement(from.getDeltaMovement());
        to.setPose(from.getPose());
        to.setShiftKeyDown(from.isShiftKeyDown());
        to.setSprinting(from.isSprinting());
        to.setInvisible(from.isInvisible());
        to.setMaxHealth(from.getMaxHealth());
        to.setHealth(from.getHealth());
        to.setMainArm(from.getMainArm());
        to.gameMode = from.gameMode();
        from.getSleepingPos().ifPresentOrElse(to::setSleepingPos, to::clearSleepingPos);
        for (EquipmentSlot slot : EquipmentSlot.values()) to.setItemSlot(slot, from.getItemBySlot(slot));
    }

    // ---- ticking ----

    /** One game tick: the integrated server's tick, then the client's (Pre, queued work, the crosshair pick, screen, movement input, Post). */
    public void tick() {
        host.tick();
        sync();
        host.post(new ClientTickEvent.Pre());
        mc.runTasks();
        pick();
        if (mc.screen != null) mc.screen.tick();
        if (mc.level != null) for (AbstractClientPlayer p : mc.level.players()) p.tickCount++;
        if (mc.player != null) host.post(new MovementInputUpdateEvent(mc.player, mc.player.input));
        host.post(new ClientTickEvent.Post());
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** What the crosshair is on (blocks only): the level's clip from the camera entity's eye along its view, up to the player's block reach. */
    private void pick() {
        var eye = mc.getCameraEntity();
        if (eye == null || mc.level == null || mc.player == null) { mc.hitResult = null; return; }
        Vec3 from = eye.getEyePosition(1.0F);
        Vec3 to = from.add(eye.getViewVector(1.0F).scale(mc.player.blockInteractionRange()));
        mc.hitResult = mc.level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, eye));
    }

    // ---- rendering ----

    /**
     * One frame: RenderFrameEvent.Pre, the camera (its angles through ComputeCameraAngles, then
     * ComputeFov), the players in view through their renderers (RenderPlayerEvent comes from the
     * PlayerRenderer), the first-person hands, the HUD (RenderGuiEvent, the layer events) and the
     * screen into one GuiGraphics, RenderFrameEvent.Post.
     */
    public void frame(float partial) {
        mc.timer.partialTick = partial;
        host.post(new RenderFrameEvent.Pre(mc.timer));
        rendered.clear();
        mc.font.drawnInWorld.clear();
        gui = new GuiGraphics(mc, buffers);
        if (mc.level != null && mc.cameraEntity != null) renderLevel(partial);
        mc.gui.leftHeight = 39;
        mc.gui.rightHeight = 39;
        if (mc.player != null && !mc.options.hideGui) {
            host.post(new RenderGuiEvent.Pre(gui, mc.timer));
            var layer = host.post(new RenderGuiLayerEvent.Pre(gui, mc.timer, VanillaGuiLayers.CROSSHAIR));
            if (!layer.isCanceled()) host.post(new RenderGuiLayerEvent.Post(gui, mc.timer, VanillaGuiLayers.CROSSHAIR));
            host.post(new RenderGuiEvent.Post(gui, mc.timer));
        }
        if (mc.screen != null) mc.screen.render(gui, guiX(), guiY(), partial);
        gui.flush();
        host.post(new RenderFrameEvent.Post(mc.timer));
    }

    private void renderLevel(float partial) {
        var entity = mc.cameraEntity;
        Camera camera = mc.gameRenderer.getMainCamera();
        CameraType type = mc.options.getCameraType();
        boolean detached = !type.isFirstPerson();
        camera.setup(mc.level, entity, detached, type == CameraType.THIRD_PERSON_FRONT, partial);
        var angles = host.post(new ViewportEvent.ComputeCameraAngles(camera, partial, camera.getYRot(), camera.getXRot(), 0.0F));
        camera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        host.post(new ViewportEvent.ComputeFov(camera, partial, 70.0D, true));
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        dispatcher.prepare(mc.level, camera, null);
        Vec3 cam = camera.getPosition();
        for (AbstractClientPlayer p : mc.level.players()) {
            AnimationStack stack = PlayerAnimationAccess.getPlayerAnimLayer(p);
            boolean pass = false;
            if (p == entity && !detached) {
                if (stack.getFirstPersonMode(partial) != FirstPersonMode.THIRD_PERSON_MODEL) continue;
                pass = true;
            }
            double x = Mth.lerp(partial, p.xo, p.getX()) - cam.x;
            double y = Mth.lerp(partial, p.yo, p.getY()) - cam.y;
            double z = Mth.lerp(partial, p.zo, p.getZ()) - cam.z;
            FirstPersonMode.setFirstPersonPass(pass);
            try {
                dispatcher.render(p, x, y, z, Mth.lerp(partial, p.yRotO, p.getYRot()), partial, new PoseStack(), buffers,
                        LightTexture.FULL_BRIGHT);
            } finally {
                FirstPersonMode.setFirstPersonPass(false);
            }
            rendered.add(p);
        }
        if (!detached && !mc.options.hideGui && mc.player != null && !mc.player.isSpectator() && !mc.player.isSleeping()) {
            for (InteractionHand hand : InteractionHand.values())
                host.post(new RenderHandEvent(hand, new PoseStack(), buffers, LightTexture.FULL_BRIGHT, partial));
        }
        lastVertices = buffers.vertices();
        buffers.endBatch();
    }

    /** The texts the last frame drew (HUD and screen), in order. */
    public List<String> screenText() {
        return gui == null ? List.of() : gui.lines();
    }

    // ---- input ----

    private int guiX() {
        return (int) (mc.mouseHandler.xpos * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth());
    }

    private int guiY() {
        return (int) (mc.mouseHandler.ypos * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight());
    }

    /** A keyboard key goes down or up: the window's state, the open screen or (Escape opening the pause menu) the key mappings, then InputEvent.Key. */
    public void key(int keyCode, boolean press) {
        mc.getWindow().setKey(keyCode, press);
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        if (!press) KeyMapping.set(key, false);
        else if (mc.screen != null) mc.screen.keyPressed(keyCode, 0, 0);
        else {
            if (keyCode == 256) mc.setScreen(new PauseScreen(true));
            KeyMapping.click(key);
            KeyMapping.set(key, true);
        }
        host.post(new InputEvent.Key(keyCode, 0, press ? 1 : 0, 0));
    }

    /** Press then release. */
    public void tapKey(int keyCode) {
        key(keyCode, true);
        key(keyCode, false);
    }

    /** A mouse button goes down or up: the window's state, MouseButton.Pre (cancellable), the screen or the key mappings, Post. */
    public void mouseButton(int button, boolean press) {
        mc.getWindow().setMouseButton(button, press);
        int action = press ? 1 : 0;
        if (host.post(new InputEvent.MouseButton.Pre(button, action, 0)).isCanceled()) return;
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        if (mc.screen != null) {
            if (press) mc.screen.mouseClicked(guiX(), guiY(), button);
            else mc.screen.mouseReleased(guiX(), guiY(), button);
        } else if (press) {
            KeyMapping.click(key);
            KeyMapping.set(key, true);
        }
        if (!press) KeyMapping.set(key, false);
        host.post(new InputEvent.MouseButton.Post(button, action, 0));
    }

    /** The wheel: the open screen gets it, otherwise MouseScrollingEvent. */
    public void scroll(double deltaY) {
        if (mc.screen != null) mc.screen.mouseScrolled(guiX(), guiY(), 0.0D, deltaY);
        else host.post(new InputEvent.MouseScrollingEvent(0.0D, deltaY, mc.mouseHandler.xpos, mc.mouseHandler.ypos));
    }

    /** The cursor moves to window pixels (x, y): a screen gets a drag while the left button is held; otherwise the player turns. */
    public void moveMouse(double x, double y) {
        double dx = x - mc.mouseHandler.xpos, dy = y - mc.mouseHandler.ypos;
        mc.mouseHandler.xpos = x;
        mc.mouseHandler.ypos = y;
        if (mc.screen != null) {
            if (mc.getWindow().isMouseButtonDown(0)) {
                double scale = (double) mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
                mc.screen.mouseDragged(guiX(), guiY(), 0, dx * scale, dy * scale);
            }
        } else if (mc.player != null && serverPlayer != null) {
            mc.mouseHandler.accumulatedDX += dx;
            mc.mouseHandler.accumulatedDY += dy;
            mc.mouseHandler.turnPlayer();
            serverPlayer.setYRot(mc.player.getYRot());
            serverPlayer.setXRot(mc.player.getXRot());
        }
    }

    // ---- leaving ----

    /** The local player disconnects: LoggingOut, the server logs it out, the client stops its sounds and drops its level. */
    public void logOut() {
        if (mc.player == null) return;
        host.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        ServerPlayer leaving = serverPlayer;
        // The connection is closed: what the server sends the leaving player no longer reaches this client.
        if (host.localPlayer == leaving) host.localPlayer = null;
        if (leaving != null && host.players().contains(leaving)) host.logOut(leaving);
        serverPlayer = null;
        mirrors.clear();
        mc.setScreen(null);
        mc.getSoundManager().stop();
        mc.player = null;
        mc.cameraEntity = null;
        mc.level = null;
        mc.connection = null;
    }

    /** Logs the local player out and stops the integrated server. */
    public void stop() {
        logOut();
        host.stopServer();
        if (Host.client == this) Host.client = null;
    }
}
