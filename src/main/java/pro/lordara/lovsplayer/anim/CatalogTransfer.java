/*
 * Collects catalogue entries for one generation, checks each through AnimationBundle.require as it
 * arrives, and returns them in arrival order once exactly the announced count is present.
 */
package pro.lordara.lovsplayer.anim;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Strict assembler for an animation catalogue of at most 64 entries received one entry at a time. */
public final class CatalogTransfer {
    private final int generation;
    private final int count;
    /**
     * Running sum of the raw JSON sizes received so far.
     */
    private int bytes;
    private final Map<Integer, AnimationBundle> pending = new LinkedHashMap<>();

    public CatalogTransfer(int generation, int count) {
        AnimationBundle.require(count >= 0 && count <= 64, "Invalid catalogue count");
        this.generation = generation;
        this.count = count;
    }

    public void add(int generation, int action, byte[] json) {
        // IDs below 7 are refused, matching Clip.get, which treats only 7 and up as custom; a
        // wrong generation rejects entries from another transfer.
        AnimationBundle.require(generation == this.generation && action >= 7 && pending.size() < count
                && !pending.containsKey(action), "Unexpected catalogue entry");
        // The length test short-circuits, so an entry over 512 KiB is refused before it adds to
        // the total.
        AnimationBundle.require(json.length <= 512 * 1024 && (bytes += json.length) <= 8 * 1024 * 1024,
                "Catalogue exceeds bounds");
        AnimationBundle bundle = AnimationBundle.parse(new String(json, StandardCharsets.UTF_8), "Animation");
        // The ID that was sent must equal the ID parsed from the content.
        AnimationBundle.require(bundle.action() == action, "Animation content does not match ID");
        pending.put(action, bundle);
    }

    public List<AnimationBundle> finish(int generation) {
        AnimationBundle.require(generation == this.generation && pending.size() == count, "Incomplete catalogue");
        // LinkedHashMap values keep arrival order.
        return List.copyOf(pending.values());
    }
}
