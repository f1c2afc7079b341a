/*
 * Plain mutable holder for one frame's head and face animation values; every field starts at zero
 * except pupilScale, which starts at 1.
 */
package pro.lordara.lovsplayer.body;

public final class HeadFrame {
	public int tickCount, id;
	public double horizontalSpeed;
	public float hair, blink, gazeX, gazeY, winkLeft, winkRight, hairPitch, hairRoll, cheek,
			lidSlope, lidCurve, lowerLid, pupilScale = 1;
	public Face face;

	public static final class Face {
		public float left, right, x, y;
	}
}
