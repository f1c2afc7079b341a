/*
 * Places both palms at their contact points using a route and slide shared by the two arms. Each
 * call first resets the arms to their base bones. For ordinary poses it then tries route offsets
 * around the previous route, and each of four slides, until both arms fit; the winning pair is
 * kept so the next call starts from it. If nothing fits, each palm aims at a point just off its
 * anchor along the normal. A binary search then finds the largest clear fraction of the path from
 * the starting palms, and the best bones it saved are restored. Index 0 is the right arm and index
 * 1 the left, as save reads them.
 */
package pro.lordara.lovsplayer.client;

import java.util.Map;

import org.joml.Vector3f;

import pro.lordara.lovsplayer.npc.BoneTransform;

/** Finds one shared route that places both palms on their contact points. */
final class SceneArmPair {
    /**
     * Offsets are ordered by growing distance from the current route, alternating sides, so the
     * nearest fitting route wins.
     */
    private static final float[] OFFSETS = {0, 15, -15, 30, -30, 45, -45, 60, -60, 90, -90};
    private final Vector3f[] goals = {new Vector3f(), new Vector3f()};
    private final Vector3f[] start = {new Vector3f(), new Vector3f()};
    private final Vector3f trial = new Vector3f();
    private final BoneTransform[] bestArm = new BoneTransform[2];
    private final BoneTransform[] bestFore = new BoneTransform[2];
    /**
     * route and slide persist between solve calls; reset returns them to zero.
     */
    private float route;
    private int slide;

    void reset() { route = 0; slide = 0; }

    void solve(SceneTouchSurface surface, SceneTouchArm[] arms, Vector3f[] anchors, Vector3f[] normals,
            boolean ordinary, float limit, float blend, BoneTransform[] armBases, BoneTransform[] foreBases) {
        for (int hand = 0; hand < 2; hand++) {
            // The palm position at the base pose is the start of the fallback path, and the base
            // copies are the result if no fraction is clear.
            arms[hand].hold(armBases[hand], foreBases[hand]); start[hand].set(arms[hand].palm);
            bestArm[hand] = armBases[hand].copy(); bestFore[hand] = foreBases[hand].copy();
        }
        // This return comes before the try, so the final route call in the finally block doesn't
        // run for non-ordinary poses.
        if (!ordinary) return;
        try {
            for (float delta : OFFSETS) {
                float trialRoute = route + delta;
                // Routes beyond ±45 are skipped; for example, route 30 with delta 30 gives 60,
                // which is not tried.
                if (Math.abs(trialRoute) > 45f) continue;
                for (int step = 0; step < 4; step++) {
                    // Slides start at the previous one and wrap around, so slide 2 tries 2, 3, 0,
                    // 1.
                    int trialSlide = (slide + step) % 4;
                    boolean fits = true;
                    for (int hand = 0; hand < 2; hand++) {
                        arms[hand].hold(armBases[hand], foreBases[hand]);
                        arms[hand].route(trialRoute, trialSlide, true);
                        // Both hands must fit with the same route and slide; fit writes each
                        // hand's goal for the solve below.
                        fits &= arms[hand].fit(surface, anchors[hand], normals[hand], limit, goals[hand]);
                    }
                    if (fits) { route = trialRoute; slide = trialSlide;
                        for (int hand = 0; hand < 2; hand++) arms[hand].solve(goals[hand], limit, blend);
                        return; }
                }
            }
            // No route fits both anchors: search the furthest clear fraction toward the goals.
            for (int hand = 0; hand < 2; hand++) { arms[hand].route(route, slide, true); arms[hand].hold(armBases[hand], foreBases[hand]);
                // The fallback goal is the anchor pushed out along its normal by the arm's
                // clearance.
                goals[hand].set(anchors[hand]).fma(arms[hand].clearance(normals[hand]), normals[hand]); }
            // If the whole path to the goals is clear, the arms are left in that solved pose.
            if (at(surface, arms, limit, 1)) return;
            float low = 0, high = 1;
            // Seven halvings narrow the fraction to 1/128; every clear midpoint saves its bones as
            // the best so far.
            for (int pass = 0; pass < 7; pass++) { float mid = (low + high) * 0.5f;
                if (at(surface, arms, limit, mid)) { low = mid; save(arms); } else high = mid; }
            // The saved bones are restored because the last tested midpoint may have failed.
            for (int hand = 0; hand < 2; hand++) arms[hand].hold(bestArm[hand], bestFore[hand]);
        } finally { for (SceneTouchArm arm : arms) arm.route(route, slide, false); }
    }

    private boolean at(SceneTouchSurface surface, SceneTouchArm[] arms, float limit, float amount) {
        boolean valid = true;
        // Each hand is solved toward the point at fraction amount along start→goal; both hands are
        // always evaluated before the result is returned.
        for (int hand = 0; hand < 2; hand++) { arms[hand].solve(trial.set(start[hand]).lerp(goals[hand], amount), limit, 1);
            valid &= arms[hand].clear(surface); }
        return valid;
    }
    private void save(SceneTouchArm[] arms) {
        for (int hand = 0; hand < 2; hand++) { Map<String, BoneTransform> pose = arms[hand].current();
            // Hand 0 reads the right bones and hand 1 the left.
            bestArm[hand] = pose.get(hand == 0 ? "right_arm" : "left_arm").copy();
            bestFore[hand] = pose.get(hand == 0 ? "right_forearm" : "left_forearm").copy(); }
    }
}
