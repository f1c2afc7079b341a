/*
 * Stores on/off eye-glow points with fade lengths and turns a list of them into a glow level from
 * 0 to 1 at a given time. normalize must run first, since sample relies on ascending ticks and one
 * point per tick. Each point starts a smoothstep fade from whatever level the previous fade had
 * reached at its tick. inherit hands a host's shared glow to a guest, shifted into the guest's
 * time.
 */
package pro.lordara.lovsplayer.anim;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class SceneEyeGlow {
    public int tick;
    public boolean enabled = true;
    public int fadeTicks = 20;

    public SceneEyeGlow copy() {
        SceneEyeGlow point = new SceneEyeGlow();
        point.tick = tick;
        point.enabled = enabled;
        point.fadeTicks = fadeTicks;
        return point;
    }

    public static List<SceneEyeGlow> normalize(List<SceneEyeGlow> source) {
        TreeMap<Integer, SceneEyeGlow> sorted = new TreeMap<>();
        if (source != null) {
            for (SceneEyeGlow point : source) {
                if (point == null) continue;
                SceneEyeGlow copy = point.copy();
                copy.tick = Math.max(0, Math.min(1_000_000, copy.tick));
                copy.fadeTicks = Math.max(1, Math.min(1200, copy.fadeTicks));
                // Later points replace earlier ones at the same tick; once 128 distinct ticks are
                // held, new ticks are dropped but existing ones can still be replaced.
                if (sorted.size() < 128 || sorted.containsKey(copy.tick)) sorted.put(copy.tick, copy);
            }
        }
        return new ArrayList<>(sorted.values());
    }

    public static float sample(List<SceneEyeGlow> points, double time) {
        float from = 0;
        float target = 0;
        int start = 0;
        int fade = 1;
        for (SceneEyeGlow point : points) {
            if (point.tick > time) break;
            // Level reached by the previous fade at this tick becomes the new start: on at 0 with
            // fade 20, then off at 10, starts the off fade from 0.5.
            from = blend(from, target, (point.tick - start) / (double)fade);
            start = point.tick;
            fade = point.fadeTicks;
            target = point.enabled ? 1 : 0;
        }
        // Before the first point both from and target are 0, so the result is 0.
        return blend(from, target, (time - start) / fade);
    }

    private static float blend(float from, float to, double progress) {
        float t = (float)Math.max(0, Math.min(1, progress));
        return from + (to - from) * t * t * (3 - 2 * t);
    }

    public static void inherit(NpcAnimation host, NpcAnimation guest) {
        if (host.sharedEyeGlow) {
            guest.eyeGlow = normalize(host.eyeGlow);
            // Ticks move back by the host's entry ticks, clamped at 0; normalize's copies leave
            // the host's list unchanged.
            for (SceneEyeGlow point : guest.eyeGlow) point.tick = Math.max(0, point.tick - host.entryTicks);
        }
        // Always cleared; when the host does not share, the guest keeps its own list.
        guest.sharedEyeGlow = false;
    }
}
