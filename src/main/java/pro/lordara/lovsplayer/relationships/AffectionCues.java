/*
 * Places kiss moments on a playback phase's tick age, tells when a tick step passes one, and
 * shapes a caption gesture around the latest kiss.
 */
package pro.lordara.lovsplayer.relationships;

/** Kiss cue timing for affection playback. */
public final class AffectionCues {
    public static double latestKiss(AffectionPlayback.Phase phase, double age) {
        if (phase == AffectionPlayback.Phase.ENTER) return age >= 64 ? 64 : -1;
        // HOLD kisses repeat every 80 ticks from age 104: at age 200, floor(96/80) = 1 gives a
        // kiss at 184.
        if (phase == AffectionPlayback.Phase.HOLD && !(age < 104)) return 104 + 80 * Math.floor((age - 104) / 80);
        return -1;
    }

    public static boolean crossed(AffectionPlayback.Phase phase, double before, double now) {
        double kiss = latestKiss(phase, now);
        return kiss >= 0 && before < kiss && now >= kiss && (now - kiss) < 8;
    }

    public static float caption(AffectionPlayback.Phase phase, double age) {
        // Early HOLD ages continue the ENTER kiss's curve, shifted by the 70 ticks a normal ENTER
        // lasts.
        if (phase == AffectionPlayback.Phase.HOLD && age < 16) return AffectionAnimations.gesture(age + 70, 64, 67, 74, 86);
        double kiss = latestKiss(phase, age);
        return kiss < 0 ? 0 : AffectionAnimations.gesture(age, kiss, kiss + 3, kiss + 10, kiss + 22);
    }

    private AffectionCues() {}
}
