/*
 * Keeps the client's help favorite in static state: receive replaces it from JSON, clear resets
 * it, and each change bumps revision so screens can notice updates. action and summary resolve the
 * stored favorite against AnimationLibrary. select only sends a request, and the local value
 * changes only through receive or clear.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;

import pro.lordara.lovsplayer.HelpFavorite;
import pro.lordara.lovsplayer.Network;
import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.Clip;

/** Client copy of the help favorite received as JSON. */
public final class HelpFavoriteClient {

    private static HelpFavorite value = HelpFavorite.EMPTY;
    private static boolean ready;
    private static int revision;

    public static boolean ready() {
        return ready;
    }

    public static int revision() {
        return revision;
    }

    /** Current favorite resolved against the animation library, or -1 if it is unavailable. */
    public static int action() {
        AnimationBundle entry = value.resolve(AnimationLibrary.entries());
        return entry == null ? -1 : entry.action();
    }

    public static void receive(String json) {
        try {
            HelpFavorite next = Clip.JSON.fromJson(json, HelpFavorite.class);
            // A null or unselected result is stored as EMPTY; on a parse error the catch below
            // leaves value, ready and revision unchanged.
            value = next != null && next.selected() ? next : HelpFavorite.EMPTY;
            ready = true;
            revision++;
        } catch (RuntimeException ex) {
            LogUtils.getLogger().warn("Cannot read help favorite", ex);
        }
    }

    public static Component summary() {
        if (!ready) return pro.lordara.lovsplayer.client.InteractionClient.text("catalog.loading");
        if (!value.selected()) return pro.lordara.lovsplayer.client.InteractionClient.text("help.none");
        int action = action();
        // When the favorite cannot be resolved in the library, its stored name is shown instead of
        // a library label.
        return pro.lordara.lovsplayer.client.InteractionClient.text(action < 0
                ? "help.unavailable" : "help.current",
                action < 0 ? Component.literal(value.name())
                        : AnimationLibrary.label(action));
    }

    public static void select(int action, int generation) {
        pro.lordara.lovsplayer.client.InteractionClient.send(
                11, Network.NONE, generation, action, 0.0F, 0.0F);
    }

    public static void clear() {
        value = HelpFavorite.EMPTY;
        ready = false;
        revision++;
    }

    private HelpFavoriteClient() {}
}
