/*
 * Holds tongue extension, sideways shift and curl; each is clamped in the compact constructor, and
 * NaN or infinity becomes 0.
 */
package pro.lordara.lovsplayer.facial;

/**
 * Expressive tongue state; components are clamped and non-finite values become zero.
 */
public record FacialTongue(float extension, float side, float curl) {
	public static final FacialTongue HIDDEN = new FacialTongue(0f, 0f, 0f);

	public FacialTongue {
		extension = finite(extension, 0f, 1f);
		side = finite(side, -0.25f, 0.25f);
		curl = finite(curl, -0.18f, 0.22f);
	}

	private static float finite(float value, float minimum, float maximum) {
		return Float.isFinite(value) ? FacialData.clamp(value, minimum, maximum) : 0f;
	}

	/** Samples the tongue state with a fixed seed. */
	public static FacialTongue sample(double age, float contact, float dragX, float dragY, float finger) {
		// Passes 0 as the final argument to FacePerformance.tongue.
		return FacePerformance.tongue(age, contact, dragX, dragY, finger, 0);
	}
}
