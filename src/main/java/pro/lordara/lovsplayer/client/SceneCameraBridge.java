/*
 * Holds static hooks that scene code installs and camera code calls. Each hook starts as a
 * do-nothing default returning false or 0, so callers work before anything is installed. The
 * position provider is volatile and is read once into a local, so an install running at the same
 * time can't swap it between the null check and the call.
 */
package pro.lordara.lovsplayer.client;

import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

/** Static hooks through which the scene code supplies camera behaviour. */
public final class SceneCameraBridge {
    public static BiPredicate<Double, Double> mouse = (x, y) -> false;
    public static DoubleSupplier inspectionWeight = () -> 0;
    public static ToDoubleFunction<UUID> strokeWeight = session -> 0;
    public static ToDoubleFunction<UUID> pairedWeight = session -> 0;

    /**
     * Kept private behind installFullBody and fullBody, unlike the public hook fields above.
     */
    private static BooleanSupplier fullBody = () -> false;

    public static void installFullBody(BooleanSupplier source) { fullBody = source; }
    public static boolean fullBody() { return fullBody.getAsBoolean(); }

    @FunctionalInterface
    public interface PositionProvider {
        Vec3 position(Camera camera, float partialTick);
    }

    /**
     * volatile so an install on one thread is seen by position calls on another.
     */
    private static volatile PositionProvider provider;

    public static void install(PositionProvider value) { provider = value; }

    /** Returns null when no provider is installed or the provider supplies none. */
    public static Vec3 position(Camera camera, float partialTick) {
        PositionProvider current = provider;
        return current == null ? null : current.position(camera, partialTick);
    }

    private SceneCameraBridge() {}
}
