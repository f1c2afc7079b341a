/*
 * Immutable face pose; each copy method replaces one group of channels, and shorter constructors
 * fill in defaults.
 */
package pro.lordara.lovsplayer.facial;

/** Immutable evaluated face pose. */
public record FacialPose(float open, float width, float smile, float brow, float squint, float jaw, FacialActing acting, float cornerLift, float cornerAsymmetry, LipContact contact) {
	/**
	 * Missing lip contact defaults to LipContact.NONE, missing corners to 0 and missing acting to
	 * FacialActing.NONE.
	 */
	public FacialPose(float open, float width, float smile, float brow, float squint, float jaw, FacialActing acting, float cornerLift, float cornerAsymmetry) { this(open, width, smile, brow, squint, jaw, acting, cornerLift, cornerAsymmetry, LipContact.NONE); }

	public FacialPose(float open, float width, float smile, float brow, float squint, float jaw, FacialActing acting) {
		this(open, width, smile, brow, squint, jaw, acting, 0f, 0f);
	}

	public FacialPose(float open, float width, float smile, float brow, float squint, float jaw) { this(open, width, smile, brow, squint, jaw, FacialActing.NONE); }

	/**
	 * With no jaw given, jaw equals open.
	 */
	public FacialPose(float open, float width, float smile, float brow, float squint) { this(open, width, smile, brow, squint, open); }

	public static FacialPose rest(FacialData data) {
		// A rest pose always has width 1 and jaw equal to data.open.
		return new FacialPose(data.open, 1f, data.smile, data.brow, data.squint);
	}

	public FacialPose expression(float smile, float brow, float squint) {
		return new FacialPose(open, width, smile, brow, squint, jaw, acting, cornerLift, cornerAsymmetry, contact);
	}

	public FacialPose acting(FacialActing acting) {
		return new FacialPose(open, width, smile, brow, squint, jaw, acting, cornerLift, cornerAsymmetry, contact);
	}

	public FacialPose corners(float lift, float asymmetry) {
		return new FacialPose(open, width, smile, brow, squint, jaw, acting, lift, asymmetry, contact);
	}

	public FacialPose contact(LipContact contact) {
		return new FacialPose(open, width, smile, brow, squint, jaw, acting, cornerLift, cornerAsymmetry, contact);
	}

	/** Keeps only mouth motion from a speech layer, leaving all eye acting untouched. */
	public FacialPose mouthFrom(FacialPose mouth) {
		// Gaze, blinks, head, blush and wide-eye channels stay from this pose; only asymmetry
		// comes from the speech layer's acting.
		FacialActing nonverbal = new FacialActing(acting.gazeX(), acting.gazeY(), acting.gazeWeight(),
				acting.blinkLeft(), acting.blinkRight(), acting.headYaw(), acting.headPitch(),
				acting.headRoll(), acting.blush(), mouth.acting().asymmetry(), acting.eyeWide());
		// Mouth shape, corners and contact come from the speech pose, while brow and squint stay
		// from this one.
		return new FacialPose(mouth.open, mouth.width, mouth.smile, brow, squint, mouth.jaw,
				nonverbal, mouth.cornerLift, mouth.cornerAsymmetry, mouth.contact);
	}
}
