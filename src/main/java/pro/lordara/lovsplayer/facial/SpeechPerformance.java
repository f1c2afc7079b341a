/*
 * Turns a line of text into timed speech acting. The constructor records cues at word offsets
 * measured in articulation units. face and gesture map the playback age onto those cues, adding
 * glances, blinks, head moves, mouth-corner shifts and arm poses. Both call beat, which scales cue
 * offsets into the playback window, so a face and a gesture sampled at the same age stay in step.
 * idle works apart from any text, as a seeded periodic side glance and blink.
 */
package pro.lordara.lovsplayer.facial;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class SpeechPerformance {
    /**
     * at is the word's start in articulation units, seed a per-word hash that drives span length
     * and side, and kind the word class.
     */
    private record Cue(float at, int seed, int kind) {}
    /**
     * Envelope values for the current cue, already scaled by the phrase fade. side is +1 when the
     * seed is even and -1 when it is odd.
     */
    private record Beat(float move, float accent, float glance, float blink, float side, int kind) {}
    public record Arm(float pitch, float yaw, float roll, float elbow, float turn) {
        public static final Arm NONE = new Arm(0, 0, 0, 0, 0);
        Arm scale(float s) { return new Arm(pitch * s, yaw * s, roll * s, elbow * s, turn * s); }
        Arm mix(Arm o, float t) { return new Arm(lerp(pitch, o.pitch, t), lerp(yaw, o.yaw, t), lerp(roll, o.roll, t), lerp(elbow, o.elbow, t), lerp(turn, o.turn, t)); }
    }
    public record Gesture(Arm right, Arm left, float chestYaw) { public static final Gesture NONE = new Gesture(Arm.NONE, Arm.NONE, 0); public Gesture mix(Gesture o, float t) { return new Gesture(right.mix(o.right, t), left.mix(o.left, t), lerp(chestYaw, o.chestYaw, t)); } }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * units ends as the total articulation length of the whole text, punctuation included. Text
     * with no code points leaves it 0, and beat then always returns null.
     */
    private final List<Cue> cues = new ArrayList<>(); private float units;
    // Places a cue on words spaced apart in articulation units; kind 1 = self-reference, 2 = negation, 3 = inside a question.
    public SpeechPerformance(String text) { float next = 0; int seed = text.hashCode(); int[] codePoints = text.codePoints().toArray(); for (int i = 0; i < codePoints.length; ) { int cp = codePoints[i]; if (!Character.isLetterOrDigit(cp)) { units += TextArticulation.unitDuration(cp); i++; continue; } int start = i; float at = units; while (i < codePoints.length && Character.isLetterOrDigit(codePoints[i])) units += TextArticulation.unitDuration(codePoints[i++]); String word = new String(codePoints, start, i - start); if (at < next) continue; int local = seed ^ word.hashCode() ^ (i * 31); int kind = Set.of("я","мне","меня","i","me").contains(word) ? 1 : Set.of("не","нет","no","not").contains(word) ? 2 : 0; int end = i; while (end < codePoints.length && ".!?…".indexOf(codePoints[end]) < 0) end++; if (kind == 0 && end < codePoints.length && codePoints[end] == '?') kind = 3; cues.add(new Cue(at, local, kind)); next = at + 16 + Math.floorMod(local, 14); } }
    /**
     * Speech is spread over ticks 1 to duration-3. With units 100 and duration 104, active is 100,
     * and age 51 gives spoken 50, so the search picks the last cue at or before 50. A span lasts
     * 34 plus seed mod 11 ticks, cut short at the next cue's start. phrase fades a beat over the 3
     * ticks before the next cue and the 5 before the end.
     */
    private Beat beat(double age, double duration) { if (age <= 0 || duration <= 0 || age >= duration || units <= 0 || cues.isEmpty()) return null; double active = Math.max(1, duration - 4), spoken = ((age - 1) / active) * units; int lo = 0, hi = cues.size(); while (lo < hi) { int m = (lo + hi) >>> 1; if (cues.get(m).at <= spoken) lo = m + 1; else hi = m; } if (lo == 0) return null; Cue c = cues.get(lo - 1); double start = 1 + c.at / units * active, end = lo < cues.size() ? 1 + cues.get(lo).at / units * active : duration, span = Math.min(34 + Math.floorMod(c.seed, 11), end - start); if (span <= 0 || age >= start + span) return null; double p = (age - start) / span; float motion = pulse(p, .05, .23, .45, 1), accent = pulse(p, .26, .43, .49, .76), glance = pulse(p, 0, .07, .19, .38), blink = FacialExpression.ease((age - (start + span * .30)) / 1.15) * (1 - FacialExpression.ease((age - (start + span * .30) - 1.35) / 2.6)), phrase = FacialExpression.ease((end - age) / 3) * FacialExpression.ease((duration - age) / 5); return new Beat(motion * phrase, accent * phrase, glance * phrase, blink * phrase, (c.seed & 1) == 0 ? 1 : -1, c.kind); }
    /**
     * Rises from a to b and falls from c to d, so it needs b > a and d > c.
     */
    private static float pulse(double p, double a, double b, double c, double d) { return FacialExpression.ease((p - a) / (b - a)) * (1 - FacialExpression.ease((p - c) / (d - c))); }
    /**
     * The glance moves gaze toward side in proportion to glance. Self-reference looks up, other
     * kinds slightly down. Negation yaws the head more, 2.8 against 1.1, and questions pitch it
     * the other way. Corner lift takes the sign of smile, so a frown deepens instead of turning
     * into a smile.
     */
    public FacialPose face(double age, double duration, FacialPose pose, float attention) { Beat b = beat(age, duration); if (b == null || attention <= 0) return pose; float a = FacialData.clamp(attention, 0, 1), r = b.move * a, emphasis = b.accent * a; FacialActing act = pose.acting(); float look = b.glance * a * .6f; FacialActing faceAct = new FacialActing(act.gazeX() * (1 - b.glance) + b.side * .24f * b.glance, act.gazeY() * (1 - b.glance) + (b.kind == 1 ? .16f : -.06f) * b.glance, Math.max(act.gazeWeight(), look), Math.max(act.blinkLeft(), b.blink), Math.max(act.blinkRight(), b.blink), act.headYaw() + b.side * (b.kind == 2 ? 2.8f : 1.1f) * emphasis, act.headPitch() + (b.kind == 3 ? -1.6f : 1.8f) * emphasis, act.headRoll() + b.side * .8f * r, act.blush(), act.asymmetry(), act.eyeWide()); float sign = pose.smile() < -.02f ? -1 : 1; return pose.acting(faceAct).corners(sign * (.055f * r + .045f * emphasis), b.side * .065f * r); }
    /**
     * The left arm mirrors the right by negating yaw, roll and turn. The arm on b.side gets full
     * scale and the other .14, but in questions the other keeps .7, which makes the gesture
     * two-handed.
     */
    public Gesture gesture(double age, double duration, float attention) { Beat b = beat(age, duration); if (b == null || attention <= 0) return Gesture.NONE; float s = b.move * FacialData.clamp(attention, 0, 1), accent = b.accent * FacialData.clamp(attention, 0, 1), reach = b.kind == 1 ? -22 : -15, elbow = b.kind == 1 ? -72 : b.kind == 3 ? -50 : -38, roll = b.kind == 1 ? 5 : b.kind == 3 ? 20 : 13; Arm right = new Arm(reach * s - 3 * accent, -7 * s, roll * s, elbow * s - 5 * accent, -9 * s), left = new Arm(right.pitch, -right.yaw, -right.roll, right.elbow, -right.turn); float off = b.kind == 3 ? .7f : .14f; return new Gesture(right.scale(b.side > 0 ? 1 : off), left.scale(b.side < 0 ? 1 : off), b.side * 1.3f * s); }
    /**
     * The period is 125 to 195 ticks, and each cycle reseeds local, so onset and side change per
     * cycle. With seed 0 and the cycle starting at tick 250, local is 146942, so onset is 28 + 15
     * = 43 and side is +1. The glance rises from 43 to 45.2, holds to 51 and fades by 58, and the
     * blink starts at 52. A zero smile gives no corner lift.
     */
    public static FacialPose idle(double ticks, int seed, FacialPose pose, float attention) { if (attention <= 0) return pose; double period = 125 + Math.floorMod(seed, 71), cycle = Math.floor(ticks / period), at = ticks - cycle * period; int local = seed ^ ((int) cycle * 73471); double onset = 28 + Math.floorMod(local, 37); float look = pulse(at, onset, onset + 2.2, onset + 8, onset + 15) * FacialData.clamp(attention, 0, 1), blink = FacialExpression.ease((at - onset - 9) / 1.3) * (1 - FacialExpression.ease((at - onset - 10.5) / 2.6)); if (look == 0 && blink == 0) return pose; float side = (local & 1) == 0 ? 1 : -1; FacialActing act = pose.acting(); return pose.acting(new FacialActing(side * .2f, -.04f, look * .48f, Math.max(act.blinkLeft(), blink), Math.max(act.blinkRight(), blink), act.headYaw(), act.headPitch(), act.headRoll(), act.blush(), act.asymmetry(), act.eyeWide())).corners(.025f * look * Math.signum(pose.smile()), side * .035f * look); }
}
