/*
 * Stateless functions that turn elapsed time, contact inputs, bond and an identity seed into
 * facial poses, so equal inputs always give equal frames. inspect blends toward an attentive look,
 * which is guarded at a defensive bond. contact builds a lip-contact pose and swaps it for a bite
 * response when the bond is defensive or hand attention is active. tongue places the tongue with a
 * periodic flick. Blink timing comes from identity, not from stored entity state.
 */
package pro.lordara.lovsplayer.facial;

/** Bounded, time-based facial performance. */
public final class FacePerformance {
    public record Frame(FacialPose pose, FacialTongue tongue) {}

    private static float e(double t) { return FacialExpression.ease(t); }
    private static float u(float v) { return FacialData.clamp(v, 0, 1); }
    /**
     * Warmth is 0.35 up to bond 40 and rises linearly to 1 at bond 100; bond 70 gives 0.675.
     */
    private static float warmth(int bond) { return .35f + .65f * u((bond - 40) / 60f); }

    /** Deterministic per-identity blink; no entity render state is retained. */
    private static float blink(double time, int identity) {
        // The period is 77 to 105 and the first blink starts 46 to 62 units in, varying by
        // identity.
        int period = 77 + Math.floorMod(identity, 29);
        double local = time - 46 - Math.floorMod(identity, 17);
        if (local < 0) return 0;
        // Floor-based modulo keeps local in [0, period) for any valid time.
        local -= Math.floor(local / period) * period;
        // The eye closes as local/2 eases in and reopens as (local - 3)/5 eases in.
        return e(local / 2) * (1 - e((local - 3) / 5));
    }

    /** Attentive close inspection: a warm smile and blush, or a guarded look at a low bond. */
    public static FacialPose inspect(FacialPose base, double age, float contact, float focus,
            int bond, int identity) {
        // Invalid age or zero contact or focus leaves the base pose untouched.
        if (!Double.isFinite(age) || age < 0 || contact <= 0 || focus <= 0) return base;
        boolean guarded = MouthResponse.defensive(bond);
        float warmth = warmth(bond);
        float close = blink(age, identity);
        FacialActing acting = new FacialActing(0, 0, 0, close, close, 0, 0, 0,
                guarded ? 0 : .09f * warmth, 0, 0);
        FacialPose target = new FacialPose(base.open(), base.width(),
                guarded ? -.04f : .07f * warmth, guarded ? -.12f : .025f, .035f,
                base.jaw(), acting, 0, 0);
        // The blend weight is clamped contact times clamped focus times the ease of age/12.
        return FacialExpression.mix(base, target, u(contact) * u(focus)
                * e(age / 12));
    }

    /** Lip contact performance; a low bond or a hand warning switches to a guarded bite response. */
    public static Frame contact(FacialPose base, double age, float contact, float dragX,
            float dragY, float hand, float strength, int side, int bond, int identity,
            double handAttentionAge) {
        float c = u(contact), x = FacialData.clamp(dragX, -.5f, .5f);
        float y = FacialData.clamp(dragY, -.5f, .5f), f = u(hand), s = u(strength);
        // Zero contact or an invalid age returns the base pose with the tongue hidden.
        if (c <= 0 || !Double.isFinite(age)) return new Frame(base, FacialTongue.HIDDEN);
        float e = e((age - 1) / 15), settle = e((age - 12) / 24), warmth = warmth(bond);
        // motion is the drag length × 1.4, capped at 1; x 0.3 and y 0.4 give 0.7.
        float motion = Math.min(1, (float)Math.hypot(x, y) * 1.4f);
        float open = (.59f + .025f * f - .025f * settle + .18f * y) * e;
        float jaw = (.52f + .12f * f + .09f * y) * e((age - 4) / 19);
        float width = 1.01f - .11f * f + .10f * Math.abs(x) - .08f * y;
        float smile = (.085f + .11f * motion + .025f * f) * warmth;
        float close = blink(age, identity);
        float surprisedEye = .16f * (1 - e((age - 4) / 12));
        FacialActing heart = new FacialActing(0, 0, 0, close, close,
                0, 0, 0, (.10f + .12f * motion) * warmth, 0, surprisedEye);
        LipContact lipContact = new LipContact(f * e, side * .58f + x * .30f,
                y, .42f + .22f * motion);
        // Smile, brow, squint and acting move from base toward their contact values by strength s,
        // while open, width and jaw apply fully.
        FacialPose target = new FacialPose(FacialData.clamp(open, 0, 1), width,
                base.smile() + (smile - base.smile()) * s, base.brow()
                        + (.10f * (1 - e((age - 4) / 12)) + .055f * motion - base.brow()) * s,
                base.squint() + (.045f + .08f * f + .085f * motion - base.squint()) * s,
                FacialData.clamp(jaw, 0, 1), base.acting().blend(heart, s),
                -.08f * y * s, .30f * x * s, lipContact);
        // A negative handAttentionAge means no hand attention; the short FacialContact overload
        // passes -1.
        boolean protective = MouthResponse.defensive(bond) || handAttentionAge >= 0;
        if (protective) {
            // A defensive bond without hand attention plays the bite response from elapsed 0.
            double elapsed = Math.max(0, handAttentionAge);
            HandResponse.Frame response = HandResponse.bite(elapsed);
            float concern = e(elapsed / 9), teeth = response.close(), bring = response.bring();
            float fear = e(elapsed / 3) * (1 - e((elapsed - 5) / 7));
            FacialActing defense = new FacialActing(0, 0, 0, .20f * teeth, .20f * teeth,
                    0, 0, 0, 0, 0, .42f * fear);
            // As teeth approaches 1 the opening settles at 0.23 whatever bring is.
            float verticalOpen = (.08f + .64f * bring) * (1 - teeth) + .23f * teeth;
            target = new FacialPose(verticalOpen, width + .04f * concern,
                    base.smile() + (-.04f - base.smile()) * s,
                    base.brow() + (-.25f * concern - base.brow()) * s,
                    base.squint() + (.12f * concern + .18f * teeth - base.squint()) * s,
                    verticalOpen * .85f, base.acting().blend(defense, s),
                    -.02f * concern * s, side * .025f * concern * s,
                    new LipContact(bring, 0, 0, .55f + .30f * teeth));
        }
        return new Frame(FacialExpression.mix(base, target, c),
                protective ? FacialTongue.HIDDEN : tongue(age, c, x, y, f, identity));
    }

    /** Hidden for the first moments of contact, then shown with an occasional small flick. */
    public static FacialTongue tongue(double age, float contact, float dragX, float dragY, float hand,
            int identity) {
        // The tongue stays hidden through age 10.
        if (!Double.isFinite(age) || age <= 10) return FacialTongue.HIDDEN;
        float c = u(contact), f = u(hand), x = FacialData.clamp(dragX, -.5f, .5f);
        float y = FacialData.clamp(dragY, -.5f, .5f);
        float extension = (.66f * e((age - 10) / 16) * (1 - f)
                + .78f * e((age - 10) / 10) * f) * c;
        if (extension <= 1 / 10000f) return FacialTongue.HIDDEN;
        // Cycles last 79 units from age 20, and the flick lands at 23 + (cycle × 17 mod 21); cycle
        // 1 flicks at 40 and cycle 2 at 36.
        int cycle = (int)Math.floor((age - 20) / 79);
        double local = age - 20 - cycle * 79;
        double lick = 23 + Math.floorMod(cycle * 17, 21);
        // The pulse is scaled by hand, so with no hand there is no flick.
        float pulse = e((local - lick) / 6) * (1 - e((local - lick - 9) / 11))
                * f;
        // The sideways flick alternates direction between even and odd cycles.
        return new FacialTongue(extension, x * (.22f + .20f * f)
                + ((cycle & 1) == 0 ? 1 : -1) * .025f * pulse,
                -y * (.15f + .15f * f) + .045f * pulse);
    }

    private FacePerformance() {}
}
