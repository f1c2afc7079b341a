/*
 * Holds the client copy of the paired animation catalog, which arrives in three steps. begin
 * parses a header and starts a CatalogTransfer, receive feeds it one entry per packet, and finish
 * checks the final count, installs the entries into Clip and publishes them. Any exception drops
 * the transfer and sets failed, while clear resets everything. revision rises on every publish,
 * failure and clear, so screens can poll it to know when to refresh.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.network.chat.Component;

import pro.lordara.lovsplayer.AnimationCatalog;
import pro.lordara.lovsplayer.Network;
import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.AstridRomance;
import pro.lordara.lovsplayer.anim.CatalogTransfer;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.FeaturedAnimations;
import pro.lordara.lovsplayer.anim.HelpAnimations;

public final class AnimationLibrary {
    /**
     * Replaced only as a whole, on finish or clear.
     */
    private static List<AnimationBundle> entries = List.of();
    /**
     * Non-null only between a successful begin and its finish or failure; receive and finish
     * ignore packets while it is null.
     */
    private static CatalogTransfer transfer;
    private static AnimationCatalog.Header header;
    private static boolean ready;
    private static boolean failed;
    private static int revision;
    private static int skipped;
    private static int generation;
    private static boolean editable;

    public static int generation() {
        return generation;
    }

    public static List<AnimationBundle> entries() {
        return entries;
    }

    public static int revision() {
        return revision;
    }

    public static int skipped() {
        return skipped;
    }

    public static boolean ready() {
        return ready;
    }

    public static boolean failed() {
        return failed;
    }

    public static boolean editable() {
        return editable;
    }

    public static String name(int id) {
        // Linear search returning the first bundle with that action id, or the fallback name
        // "Animation".
        return entries.stream().filter(e -> e.action() == id).map(AnimationBundle::name)
                .findFirst().orElse("Animation");
    }

    public static Component label(int id) {
        // Priority is the built-in help entry, then a romance scene, then a featured index, and
        // only then the raw catalog name.
        if (id == HelpAnimations.first().action()) {
            return InteractionClient.text("help.builtin");
        }
        int scene = AstridRomance.scene(id);
        if (scene >= 0) {
            return InteractionClient.text("astrid.romance." + scene);
        }
        int index = FeaturedAnimations.index(id);
        return index >= 0 ? InteractionClient.text("featured." + index) : Component.literal(name(id));
    }

    public static void begin(String json) {
        try {
            header = Clip.JSON.fromJson(json, AnimationCatalog.Header.class);
            // A second begin replaces any unfinished transfer; failed is cleared only after the
            // header parses.
            transfer = new CatalogTransfer(header.generation(), header.count());
            failed = false;
        } catch (RuntimeException ex) {
            fail(ex);
        }
    }

    public static void receive(Network.CatalogData packet) {
        if (transfer == null) {
            return;
        }
        try {
            transfer.add(packet.generation(), packet.action(), packet.json());
        } catch (RuntimeException ex) {
            fail(ex);
        }
    }

    public static void finish(String json) {
        if (transfer == null) {
            return;
        }
        try {
            // The finish payload is parsed as an integer and passed to transfer.finish; a
            // non-numeric payload throws NumberFormatException, which fail catches.
            var next = transfer.finish(Integer.parseInt(json));
            // Installed into Clip before any field is published, so an exception here leaves the
            // previous entries and generation in place.
            Clip.installClientCustom(next);
            entries = next;
            generation = header.generation();
            editable = header.editable();
            // A negative skipped count from the header is clamped to 0.
            skipped = Math.max(0, header.skipped());
            ready = true;
            transfer = null;
            revision++;
            InteractionClient.catalogReady();
        } catch (RuntimeException ex) {
            fail(ex);
        }
    }

    private static void fail(RuntimeException ex) {
        // Keeps the last published entries and ready flag; only the in-flight transfer is dropped.
        transfer = null;
        failed = true;
        revision++;
        LogUtils.getLogger().warn("Cannot receive paired animation library", ex);
    }

    public static void clear() {
        entries = List.of();
        // Clip gets the empty list too, so its custom set matches the cleared entries.
        Clip.installClientCustom(entries);
        transfer = null;
        header = null;
        editable = false;
        failed = false;
        ready = false;
        generation = 0;
        skipped = 0;
        revision++;
    }

    private AnimationLibrary() {
    }
}
