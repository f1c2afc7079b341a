/*
 * Builds time-driven hand envelopes for a bite gesture and a refusal gesture, and turns the
 * refusal envelope into a facial pose blended over a natural one. Each channel is a product of
 * smootherstep ramps that rise and fall across fixed tick windows. Callers pass ticks since the
 * gesture began. Outside [0, BITE_END) or [0, REFUSE_END), and for non-finite input, the frames
 * collapse to NONE.
 */
package pro.lordara.lovsplayer.facial;

/**
 * Each channel is ease(rise) times one minus ease(fall). In bite, close reaches 1 at tick 40
 * (BITE_TICK) and holds until 48. refusal blends by clamp(stimulation*emotionStrength)*weight, and at t = 0
 * that weight is zero.
 */
public final class HandResponse { private HandResponse() { } public static final int BITE_TICK = 40, BITE_END = 82, REFUSE_END = 58; /* smootherstep on [0, 1] */ public static float ease(double x) { x = Math.max(0, Math.min(1, x)); return (float) (x * x * x * (x * (x * 6 - 15) + 10)); } public static boolean refusesChest(int effectiveLevel) { return effectiveLevel < 40; } public record Frame(float grasp, float bring, float close, float withdraw, float weight) { public static final Frame NONE = new Frame(0, 0, 0, 0, 0); } public static Frame bite(double t) { if (!Double.isFinite(t) || t < 0 || t >= BITE_END) return Frame.NONE; float weight = ease(t / 10.0) * (1f - ease((t - 70.0) / 12.0)); float grasp = ease((t - 5.0) / 12.0) * (1f - ease((t - 65.0) / 13.0)); float bring = ease((t - 17.0) / 13.0) * (1f - ease((t - 57.0) / 15.0)); float close = ease((t - 32.0) / 8.0) * (1f - ease((t - 48.0) / 9.0)); float withdraw = ease((t - 57.0) / 15.0); return new Frame(grasp, bring, close, withdraw, weight); } public static Frame refuse(double t) { if (!Double.isFinite(t) || t < 0 || t >= REFUSE_END) return Frame.NONE; return new Frame(ease((t - 5.0) / 10.0) * (1f - ease((t - 37.0) / 13.0)), 0, 0, ease((t - 17.0) / 17.0), ease(t / 8.0) * (1f - ease((t - 44.0) / 14.0))); } public static FacialPose refusal(FacialPose natural, double t, float stimulation, float emotionStrength, int side) { Frame f = refuse(t); float protest = ease(t / 5.0) * (1f - ease((t - 7.0) / 10.0)); FacialActing acting = new FacialActing(side * .12f, .12f, .6f * f.weight(), 0, 0, side * 7f * f.withdraw(), -3f * f.weight(), -side * 2f * f.withdraw(), 0, 0, .18f * protest); FacialPose turned = new FacialPose(.12f * protest, .94f, -.18f, -.55f, .25f, .06f * protest, acting, -.025f, 0); return FacialExpression.mix(natural, turned, FacialData.clamp(stimulation * emotionStrength, 0, 1) * f.weight()); } }
