/*
 * Animates a displayed stamina count. update records a new target clamped to 0–12, and sample
 * moves linearly from the value shown at the last change to that target over 7 time units.
 */
package pro.lordara.lovsplayer.anim;

/** Smoothly animates the displayed stamina count toward its latest value. */
public final class StaminaVisual {
	private int target=-1;
	private double from;
	private double changedAt;

	public void update(int remote, double time) {
		remote=Math.max(0,Math.min(12,remote));
		if (target < 0) {
			from=remote;
			target=remote;
			changedAt=time;
		} else if (target != remote) {
			// Restarting from the currently sampled value prevents a jump when the target changes
			// mid-animation.
			from=sample(time);
			target=remote;
			changedAt=time;
		}
	}

	public float sample(double time) {
		double elapsed=Math.max(0,Math.min(1,(time-changedAt)/7d));
		return (float)(from+(target-from)*elapsed);
	}
}
