/*
 * Registers the interaction key and client-side mod events, and turns the key into a single
 * edge-triggered open action. consumeOpen returns true once per press: after a click it drains
 * queued clicks and sets waitOpenRelease, and while that flag is set clicks are discarded until
 * openDown reports the physical key released. Key registration also reads options.txt and, when
 * LegacyMigration finds an older binding, applies it to OPEN.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.lwjgl.glfw.GLFW;

import pro.lordara.lovsplayer.LegacyMigration;

@EventBusSubscriber(modid = "lovsplayer", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PlayerKeys {
    public static final KeyMapping OPEN = new KeyMapping(
            "key.lovsplayer.interact", InputConstants.KEY_V, "key.categories.lovsplayer");
    private static boolean waitOpenRelease;

    /**
     * Polls the physical key state directly rather than the click counter; false when the window
     * is unfocused or the key code is negative, as for an unbound key.
     */
    static boolean openDown() {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isWindowActive()) {
            return false;
        }
        InputConstants.Key key = OPEN.getKey();
        long window = mc.getWindow().getWindow();
        if (key.getValue() < 0) {
            return false;
        }
        // Mouse buttons and keyboard keys need different GLFW queries.
        return key.getType() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS
                : InputConstants.isKeyDown(window, key.getValue());
    }

    static void drainOpen() {
        waitOpenRelease = true;
        while (OPEN.consumeClick()) {
            // Discard queued clicks; further presses are ignored until the key is released.
        }
    }

    /**
     * Example: holding the key gives one true, then false on every call until release, after which
     * the next click gives true again.
     */
    static boolean consumeOpen() {
        if (waitOpenRelease) {
            while (OPEN.consumeClick()) {
            }
            if (!openDown()) {
                waitOpenRelease = false;
            }
            return false;
        }
        if (!OPEN.consumeClick()) {
            return false;
        }
        drainOpen();
        return true;
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
        Path file = FMLPaths.GAMEDIR.get().resolve("options.txt");
        try {
            if (Files.isRegularFile(file)) {
                String key = LegacyMigration.oldKey(Files.readAllLines(file));
                if (key != null) {
                    // Split once on the first colon: the part before it is the key name, the
                    // optional part after it the modifier.
                    String[] parts = key.split(":", 2);
                    OPEN.setKeyModifierAndCode(
                            parts.length == 2 ? KeyModifier.valueFromString(parts[1]) : KeyModifier.NONE,
                            InputConstants.getKey(parts[0]));
                    // Rebuilds the key lookup so the changed binding takes effect.
                    KeyMapping.resetMapping();
                }
            }
        } catch (IOException | IllegalArgumentException ex) {
            // Failures to read or parse the stored binding only log a warning; OPEN is already
            // registered and keeps its current binding.
            LogUtils.getLogger().warn("Cannot migrate LovsPlayer interaction key", ex);
        }
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Runs register on the main thread once client setup has reached it.
        event.enqueueWork(PlayerAnimation::register);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        AvatarRenderer.register(event);
    }
}
