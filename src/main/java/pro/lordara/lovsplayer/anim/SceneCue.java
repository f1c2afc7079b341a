/*
 * Describes a timed text or audio cue in a scene with its display settings. normalize brings
 * loaded values into range before use, and active tells whether the cue covers a playback time.
 */
package pro.lordara.lovsplayer.anim;

import java.util.Arrays;

import pro.lordara.lovsplayer.facial.FacialExpression;

public class SceneCue {
    public String kind = "text";
    public boolean speech = true;
    public String expression = "auto";
    public int tick;
    public int length = 60;
    public String text = "";
    public String source = "";
    public String label = "";
    public int offset;
    public float volume = 1;
    public int color = 0xFFFFFF;
    public int screenY = 75;

    public boolean active(double time) {
        // Half-open range [tick, tick + length); the long cast keeps the end from overflowing int.
        return time >= tick && time < (long)tick + length;
    }

    public void normalize() {
        // Anything but exactly audio, null included, becomes text.
        kind = "audio".equals(kind) ? "audio" : "text";
        if (expression == null || !Arrays.asList(FacialExpression.IDS).contains(expression)) {
            expression = "auto";
        }
        // Ticks and lengths are capped at 72000; length is at least 1 so an active window never
        // has zero width.
        tick = Math.max(0, Math.min(72_000, tick));
        length = Math.max(1, Math.min(72_000, length));
        offset = Math.max(0, Math.min(72_000, offset));
        volume = Float.isFinite(volume) ? Math.max(0, Math.min(1, volume)) : 1;
        screenY = Math.max(5, Math.min(95, screenY));
        // Drops any alpha or higher bits, keeping 24-bit RGB.
        color &= 0xFFFFFF;
        // Null strings become empty and long ones are cut to 1000, 256 and 120 characters.
        text = text == null ? "" : text.substring(0, Math.min(1_000, text.length()));
        source = source == null ? "" : source.substring(0, Math.min(256, source.length()));
        label = label == null ? "" : label.substring(0, Math.min(120, label.length()));
    }
}
