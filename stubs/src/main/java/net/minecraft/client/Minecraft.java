// Stand-in for Minecraft's Minecraft (the client): only what lovsplayer calls.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client singleton: plain fields the host sets up and the project reads. */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    public GameRenderer gameRenderer;
    public Entity cameraEntity;
    public ClientPacketListener connection;
    public boolean paused;
    public boolean windowActive;
    public final Window window = new Window();
    public final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    public final SoundManager soundManager = new SoundManager();
    public TextureManager textureManager;
    public ResourceManager resourceManager;
    public EntityRenderDispatcher entityRenderDispatcher;
    public ModelManager modelManager = new ModelManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Posts ScreenEvent.Opening for a new screen (cancelling keeps the current one), then closes the
     * current screen (removed) and opens the new one (init with the window's GUI size).
     */
    public void setScreen(Screen next) {
        // Unlike the game, this stub does not replace a null screen with the title screen (no
        // level) or the death screen. It also ignores a replacement screen set on the Opening
        // event and posts no Closing event.
        if (next != null && NeoForge.EVENT_BUS != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (opening.isCanceled()) return;
        }
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() { return window; }
    public DeltaTracker getTimer() { return timer; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ModelManager getModelManager() { return modelManager; }
    public ClientPacketListener getConnection() { return connection; }
    public Entity getCameraEntity() { return cameraEntity; }
    public boolean isPaused() { return paused; }
    public boolean isWindowActive() { return windowActive; }

    /** Queues work for the client thread; the host runs the queue each tick (runTasks). */
    public void execute(Runnable task) {
        // Unlike the game's client, which runs a task at once when called on its own thread, this
        // stub always queues it until runTasks.
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
