/*
 * Crossfades hand gestures and head acting between their targets and NONE over 8 time units
 * whenever acting is switched on or off. Times that are not finite or do not increase are ignored.
 * The first call, or a gap of more than 20 units, resets everything to disabled and NONE.
 */
package pro.lordara.lovsplayer.facial;

/** Eases hand gestures and head acting in and out when acting is switched on or off. */
public final class ActingTransition {
    private boolean initialized;
    private boolean enabled;
    private double changed, last = Double.NEGATIVE_INFINITY;
    private SpeechPerformance.Gesture hands = SpeechPerformance.Gesture.NONE;
    private SpeechPerformance.Gesture fromHands = hands;
    private FacialActing head = FacialActing.NONE;
    private FacialActing fromHead = head;

    public void sample(double now, boolean enabledState, SpeechPerformance.Gesture targetHands,
            FacialActing targetHead) {
        if (!Double.isFinite(now) || now <= last) return;
        if (!initialized || now - last > 20.0) {
            initialized = true; enabled = false; hands = fromHands = SpeechPerformance.Gesture.NONE;
            head = fromHead = FacialActing.NONE;
        }
        // A toggle starts from the current, possibly half-blended, values, so reversing midway
        // does not jump.
        if (enabledState != enabled) { fromHands = hands; fromHead = head; changed = now; enabled = enabledState; }
        // While enabled, the mix keeps following the latest targets at the eased weight.
        float value = FacialExpression.ease((now - changed) / 8.0);
        hands = fromHands.mix(enabled ? targetHands : SpeechPerformance.Gesture.NONE, value);
        head = fromHead.blend(enabled ? targetHead : FacialActing.NONE, value); last = now;
    }

    public SpeechPerformance.Gesture hands() { return hands; }
    public FacialActing head() { return head; }
}
