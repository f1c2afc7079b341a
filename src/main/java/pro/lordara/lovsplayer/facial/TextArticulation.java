/*
 * Turns a line of text into a timeline of mouth shapes and samples it as lip-sync poses. The
 * constructor gives each code point a segment with a length in units and stretches letters by
 * phrase tempo and position. It then rescales the whole timeline back to the raw unit total.
 * duration converts units to ticks for a reading speed, and sample, given that same duration,
 * eases between neighbouring segment midpoints through target.
 */
package pro.lordara.lovsplayer.facial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TextArticulation {
    /**
     * Targets per sound class: open is jaw opening (0 shut), width multiplies mouth width (1
     * neutral), and hold is the share of a segment kept flat at its target.
     */
    private enum Shape {
        REST(0, 1, .66F), SEAL(0, .97F, .62F), SLIGHT(.18F, .96F, .14F), A(.95F, 1.08F, .48F), O(.78F, .58F, .56F),
        U(.52F, .50F, .60F), WIDE(.30F, 1.30F, .46F), E(.48F, 1.23F, .45F), FV(.12F, 1.06F, .28F),
        SIBILANT(.30F, .81F, .30F), DENTAL(.16F, 1.16F, .26F), L(.58F, 1.04F, .32F), N(.20F, 1.10F, .28F);
        final float open, width, hold;
        Shape(float open, float width, float hold) { this.open = open; this.width = width; this.hold = hold; }
        boolean vowel() { return this == A || this == O || this == U || this == WIDE || this == E; }
    }

    private record Segment(float start, float end, Shape shape) {}

    private final List<Segment> segments = new ArrayList<>();
    private float units;
    public final SpeechPerformance performance;

    public TextArticulation(String text) {
        // Two-character sequences starting with § are dropped; null reads as empty, which yields
        // no segments and units 0.
        String clean = (text == null ? "" : text).replaceAll("§.", "").toLowerCase(Locale.ROOT);
        clean = clean.substring(0, Math.min(clean.length(), 4096));
        this.performance = new SpeechPerformance(clean);
        float originalUnits = 0;
        int[] points = clean.codePoints().toArray();
        int phraseEnd = -1;
        float phraseTempo = 1;
        for (int index = 0; index < points.length; index++) {
            int code = points[index];
            if (index > phraseEnd) {
                phraseEnd = index;
                while (phraseEnd < points.length - 1 && ".!?…;".indexOf(points[phraseEnd]) < 0) phraseEnd++;
                String phrase = new String(points, index, phraseEnd - index + 1);
                phraseTempo = phrase.endsWith("!") ? 0.86F : phrase.endsWith("?") ? 1.08F : 1;
                // Word lists override the punctuation tempo, and the second list wins when both
                // match.
                if (phrase.contains("тише") || phrase.contains("нежно") || phrase.contains("спокойно")
                        || phrase.contains("не торопись") || phrase.contains("люблю")) phraseTempo = 1.18F;
                if (phrase.contains("скорее") || phrase.contains("быстрее") || phrase.contains("стой!")) phraseTempo = 0.82F;
            }
            float duration = unitDuration(code);
            Shape shape = shape(code);
            originalUnits += duration;
            if (Character.isLetter(code)) {
                // Only letters stretch: vowels lengthen, SEAL shortens slightly, and other
                // consonants shrink; digits and punctuation keep their raw length.
                duration *= (shape.vowel() ? 1.18F : shape == Shape.SEAL ? 0.92F : 0.72F) * phraseTempo;
                if (shape.vowel() && (index + 1 == points.length || !Character.isLetter(points[index + 1]))) duration *= 1.25F;
                if (phraseEnd - index <= 2) duration *= 1.18F;
            }
            segments.add(new Segment(units, units + duration, shape));
            units += duration;
        }
        // Rescale the timeline so its total length matches the unmodified unit count.
        if (units > 0) {
            // Example: "ма" gives м 0.92 × 1.18 ≈ 1.09 and а 1.18 × 1.25 × 1.18 ≈ 1.74, a total of
            // 2.83, so a scale of 2 / 2.83 ≈ 0.71 restores 2 units.
            float scale = originalUnits / units;
            for (int i = 0; i < segments.size(); i++) {
                Segment s = segments.get(i);
                segments.set(i, new Segment(s.start * scale, s.end * scale, s.shape));
            }
            units = originalUnits;
        }
    }

    /**
     * Raw units: whitespace 0.65, comma, semicolon and colon 2, other listed punctuation 4,
     * letters and digits 1, anything else 0.3.
     */
    static float unitDuration(int code) {
        return Character.isWhitespace(code) ? 0.65F : ".,!?;:…—–".indexOf(code) >= 0 ? (",;:".indexOf(code) >= 0 ? 2 : 4)
                : Character.isLetterOrDigit(code) ? 1 : 0.3F;
    }

    /**
     * Cyrillic and Latin letters share classes; soft and hard signs and non-alphanumerics are
     * REST, while digits and unlisted letters fall to SLIGHT.
     */
    private static Shape shape(int code) {
        if (!Character.isLetterOrDigit(code) || "ьъ".indexOf(code) >= 0) return Shape.REST;
        if ("аяэa".indexOf(code) >= 0) return Shape.A;
        if ("оёo".indexOf(code) >= 0) return Shape.O;
        if ("уюuwq".indexOf(code) >= 0) return Shape.U;
        if ("еe".indexOf(code) >= 0) return Shape.E;
        if ("иыйiy".indexOf(code) >= 0) return Shape.WIDE;
        if ("мбпmbp".indexOf(code) >= 0) return Shape.SEAL;
        if ("фвfv".indexOf(code) >= 0) return Shape.FV;
        if ("шжщчj".indexOf(code) >= 0) return Shape.SIBILANT;
        if ("цсзрдтszrdtc".indexOf(code) >= 0) return Shape.DENTAL;
        if ("лl".indexOf(code) >= 0) return Shape.L;
        if ("нn".indexOf(code) >= 0) return Shape.N;
        return Shape.SLIGHT;
    }

    /**
     * Example: 10 units at 10 letters per second give 10 × 20 / 7 + 4 ≈ 32.6 ticks; the extra 4
     * match the closing margin in sample.
     */
    public float duration(float lettersPerSecond) {
        float speed = FacialData.clamp(lettersPerSecond, 4, 30);
        return units * 20F / (speed * .7F) + 4;
    }

    public FacialPose sample(double tick, double duration, FacialPose pose) {
        if (tick < 0 || tick >= duration || duration <= 0 || units == 0) {
            return new FacialPose(0, 1, pose.smile(), pose.brow(), pose.squint(), 0, pose.acting(), pose.cornerLift(), pose.cornerAsymmetry());
        }
        // The timeline ends 4 ticks before duration, or after 1 tick for very short lines, so the
        // last targets can ease back to rest.
        double active = Math.max(1, duration - 4);
        // Width is read 0.32 ticks ahead so it leads the opening, and its deviation from 1 is
        // faded at both ends by the phrase factor.
        float open = target(tick, active, false), width = target(tick + .32, active, true);
        float phrase = FacialExpression.ease(tick / .8) * FacialExpression.ease((duration - tick) / 2);
        width = 1 + (width - 1) * phrase;
        // Jaw trails the mouth opening as a weighted average of recent targets.
        float chew = 0;
        // Weights 5, 4, 3, 2 and 1 over 15 sum to 1 and reach back 2.2 ticks.
        for (int i = 0; i < 5; i++) chew += target(tick - i * .55, active, false) * (5 - i) / 15F;
        // Lines of 160 ticks or more open to 60 % and keep 85 % of the width deviation.
        float whisper = duration >= 160 ? 0.6F : 1;
        float widthKeep = duration >= 160 ? 0.85F : 1;
        return new FacialPose(open * whisper, 1 + (width - 1) * widthKeep, pose.smile(), pose.brow(), pose.squint(), chew * whisper * 0.82F,
                pose.acting(), pose.cornerLift(), pose.cornerAsymmetry());
    }

    private float target(double tick, double active, boolean width) {
        float rest = width ? 1 : 0;
        if (tick <= 0 || segments.isEmpty()) return rest;
        double unit = tick / active * units;
        // Find the first segment whose midpoint is not before the current position.
        int lo = 0, hi = segments.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            var segment = segments.get(mid);
            if ((segment.start + segment.end) * .5 < unit) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // The search relies on segments being contiguous and ordered, so midpoints never decrease;
        // a null neighbour at either end makes the value ease from or toward rest.
        Segment previous = lo == 0 ? null : segments.get(lo - 1), next = lo == segments.size() ? null : segments.get(lo);
        double previousTime = previous == null ? 0 : (previous.start + previous.end) * .5 * active / units;
        double nextTime = next == null ? active + 2 : (next.start + next.end) * .5 * active / units;
        float fromValue = previous == null ? rest : width ? previous.shape.width : previous.shape.open;
        float toValue = next == null ? rest : width ? next.shape.width : next.shape.open;
        // Each neighbour's hold pulls the transition window in by half its held span, keeping the
        // shape flat around its midpoint.
        if (previous != null) previousTime += (previous.end - previous.start) * active / units * previous.shape.hold * .5;
        if (next != null) nextTime -= (next.end - next.start) * active / units * next.shape.hold * .5;
        float f = FacialData.clamp((float) ((tick - previousTime) / Math.max(0.001, nextTime - previousTime)), 0, 1);
        // Opening jumps over 0.30 that touch a nearly shut mouth use the two-stage curve;
        // everything else uses smoothstep.
        if (!width && Math.abs(toValue - fromValue) > .30F && Math.min(fromValue, toValue) < .25F) {
            return inbetween(fromValue, toValue, f);
        }
        return fromValue + (toValue - fromValue) * (f * f * (3 - 2 * f));
    }

    /**
     * Two Hermite pieces pass through a key set 22 % of the gap above the lower value. The key
     * falls at 42 % of the time when opening and 62 % when closing, its velocity is the harmonic
     * mean of both slopes, and the ends have zero velocity. Example: 0 to 0.95 puts the key at
     * 0.209 with velocity ≈ 0.72.
     */
    private static float inbetween(float from, float to, float f) {
        boolean opening = to > from;
        float timing = opening ? .42F : .62F;
        float mid = Math.min(from, to) + Math.abs(to - from) * .22F;
        float inVelocity = (mid - from) / timing, outVelocity = (to - mid) / (1 - timing);
        float velocity = 2 * inVelocity * outVelocity / (inVelocity + outVelocity);
        if (f < timing) return hermite(from, mid, 0, velocity * timing, f / timing);
        return hermite(mid, to, velocity * (1 - timing), 0, (f - timing) / (1 - timing));
    }

    /**
     * Cubic Hermite from a to b with end tangents va and vb, for t in 0..1.
     */
    private static float hermite(float a, float b, float va, float vb, float t) {
        float t2 = t * t, t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * a + (t3 - 2 * t2 + t) * va + (-2 * t3 + 3 * t2) * b + (t3 - t2) * vb;
    }
}
