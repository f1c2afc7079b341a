/*
 * A timed grip entry that ties a rig and link name to a target and a point, with range checks and
 * a lookup of the key in force at a given tick.
 */
package pro.lordara.lovsplayer.adornments;

import java.util.List;

public final class AdornmentGripKey {
    public int tick;
    public String rig = "";
    public String link = "";
    public boolean held = true;
    public int target;
    public float x, y, z;

    public boolean valid(int duration) {
        return tick >= 0 && tick <= duration && rig != null && link != null
                && rig.matches("[a-zA-Z0-9_-]{1,40}") && link.matches("[a-zA-Z0-9_-]{1,40}")
                && target >= 0 && target <= 4 && Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)
                && Math.abs(x) <= 128f && Math.abs(y) <= 128f && Math.abs(z) <= 128f;
    }

    /**
     * Takes the key for rig with the largest tick not after tick; on equal ticks, the later one in
     * the list wins. A released latest key gives null rather than an earlier held one.
     */
    public static AdornmentGripKey sample(List<AdornmentGripKey> keys, String rig, double tick) {
        AdornmentGripKey last = null;
        for (AdornmentGripKey key : keys) if (key.rig.equals(rig) && key.tick <= tick && (last == null || key.tick >= last.tick)) last = key;
        return last != null && last.held ? last : null;
    }
}
