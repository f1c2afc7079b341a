/*
 * Keyframes a global scene scale over ticks. Each key either fixes a scale or defers to a natural
 * scale supplied by the caller. normalize builds the sorted list with one key per tick, and sample
 * walks that list to interpolate between the keys on either side of the scene time.
 */
package pro.lordara.lovsplayer.anim;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Global scene size. */
public final class SceneScaleKey {
	public int tick;
	/** Automatic body scale. */
	public boolean natural;
	public float scale = 1.5f;

	/** Clamps to a finite scale range; non-finite values fall back to 1. */
	public static float clamp(float value) {
		return Float.isFinite(value) ? Math.max(.1f, Math.min(8.f, value)) : 1.f;
	}

	public float value(float natural) {
		// Both branches go through clamp, so a natural value of NaN yields 1 and a fixed scale of
		// 20 yields 8.
		return this.natural ? clamp(natural) : clamp(scale);
	}
	public SceneScaleKey copy() {
		SceneScaleKey key = new SceneScaleKey();
		key.tick = tick;
		key.natural = natural;
		key.scale = scale;
		return key;
	}

	/** Sorts by tick, clamps ticks and scales, and keeps at most 128 distinct ticks. */
	public static List<SceneScaleKey> normalize(List<SceneScaleKey> input) {
		TreeMap<Integer, SceneScaleKey> keys = new TreeMap<>();
		if (input != null) for (SceneScaleKey key : input) if (key != null) {
			SceneScaleKey copy = key.copy();
			copy.tick = Math.max(0, Math.min(1_000_000, copy.tick));
			copy.scale = clamp(copy.scale);
			// The cap counts distinct ticks. Once 128 exist, a later key still replaces the key at
			// an existing tick, so the last one wins, but keys at new ticks are dropped.
			if (keys.size() < 128 || keys.containsKey(copy.tick)) keys.put(copy.tick, copy);
		}
		return new ArrayList<>(keys.values());
	}

	/** Smoothstep-interpolates the scale between the keys around the given time. */
	public static float sample(List<SceneScaleKey> keys, float natural, double scene) {
		float baseNatural = clamp(natural);
		// The keys must already be sorted, as normalize returns them. Before the first key's tick,
		// the natural scale is used rather than the first key's value.
		if (keys == null || keys.isEmpty() || !Double.isFinite(scene) || scene < keys.getFirst().tick) return baseNatural;
		SceneScaleKey left = keys.getFirst();
		for (int i = 1; i < keys.size(); i++) {
			SceneScaleKey right = keys.get(i); if (scene >= right.tick) { left = right; continue; }
			// Equal ticks never reach this division, because scene >= right.tick skips them. For
			// example, with left tick 10, right tick 20 and scene 15, t is .5 and the smoothstep
			// gives .5*.5*(3-1) = .5.
			double t = Math.max(0., Math.min(1., (scene - left.tick) / ((double) right.tick - left.tick))); t = t * t * (3 - 2 * t);
			return (float) (left.value(baseNatural)+(right.value(baseNatural)-left.value(baseNatural))*t);
		}
		// Past the last key, its value is held.
		return left.value(baseNatural);
	}
}
