/*
 * Exposes only the pose from FacePerformance.contact and drops the tongue. The short overload
 * fills in bond 100, identity 0 and hand attention -1, which means none.
 */
package pro.lordara.lovsplayer.facial;

/**
 * Contact performance reduced to its pose.
 */
public final class FacialContact {
    public static FacialPose sample(FacialPose base, double age, float weight, float x, float y,
            float hand, float strength, int side) {
        return sample(base, age, weight, x, y, hand, strength, side, 100, 0, -1);
    }

    public static FacialPose sample(FacialPose base, double age, float weight, float x, float y,
            float hand, float strength, int side, int playerBond, int entityId, double handAttentionAge) {
        return FacePerformance.contact(base, age, weight, x, y, hand, strength, side, playerBond, entityId,
                handAttentionAge).pose();
    }

    private FacialContact() {}
}
