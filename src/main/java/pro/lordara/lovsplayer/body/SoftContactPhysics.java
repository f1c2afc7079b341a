/*
 * Runs four independent damped springs: index 0 is lateral squash, 1 is frontal squash, 2 is pitch
 * and 3 is roll. step moves each spring toward a clamped target using closed-form solutions. The
 * scale methods turn the two squash amounts into per-axis scales whose product is always 1.
 */
package pro.lordara.lovsplayer.body;

import java.util.Arrays;

/**
 * A small, bounded spring model for soft contact: two squash amounts and a pitch/roll wobble.
 */
public final class SoftContactPhysics {
	private final float[] value = new float[4];
	private final float[] velocity = new float[4];

	public float lateral() { return value[0]; }

	public float frontal() { return value[1]; }

	public float pitch() { return value[2]; }

	public float roll() { return value[3]; }

	/** Volume-preserving squash: side contact narrows X, front contact shortens Z. */
	public float scaleX() { return (1 - lateral()) / (float)Math.sqrt(1 - frontal()); }

	public float scaleY() { return 1 / (float)Math.sqrt((1 - lateral()) * (1 - frontal())); }

	public float scaleZ() { return (1 - frontal()) / (float)Math.sqrt(1 - lateral()); }

	public void clear() { Arrays.fill(value, 0); Arrays.fill(velocity, 0); }

	public void step(float dt, float side, float front, float pitch, float roll,
			boolean inertia, float bounce) {
		dt = Math.max(0, Math.min(2, dt));
		// With bounce clamped to 0.05–3, omega ranges from 0.505 to 0.8.
		float omega = 0.5f + 0.1f * Math.max(0.05f, Math.min(3, bounce));
		// A damping of 1 takes the critically damped branch, which settles without overshoot; 0.86
		// allows a wobble.
		float damping = inertia ? 0.86f : 1;
		spring(0, Math.max(0, Math.min(0.14f, side)), dt, omega, damping);
		spring(1, Math.max(0, Math.min(0.14f, front)), dt, omega, damping);
		// Pitch and roll follow their inputs only with inertia; otherwise they spring back to 0.
		spring(2, inertia ? Math.max(-5, Math.min(5, pitch)) : 0, dt, omega, damping);
		spring(3, inertia ? Math.max(-5, Math.min(5, roll)) : 0, dt, omega, damping);
		for (int i = 0; i < 2; i++) {
			// Squash is held within 0–0.16 so that 1 - value stays positive inside the scale
			// square roots.
			if (value[i] < 0 || value[i] > 0.16f) { value[i] = Math.max(0, Math.min(0.16f, value[i])); velocity[i] = 0; }
		}
	}

	private void spring(int i, float target, float dt, float omega, float damping) {
		float x = value[i] - target, v = velocity[i];
		float decay = (float)Math.exp(-omega * damping * dt);
		// Exact solution over dt, so even large steps stay stable.
		if (damping == 1) {
			float j = v + omega * x;
			value[i] = target + (x + j * dt) * decay;
			velocity[i] = (v - omega * j * dt) * decay;
		} else {
			float a = omega * damping, w = omega * (float)Math.sqrt(1 - damping * damping);
			float c = (float)Math.cos(w * dt), s = (float)Math.sin(w * dt);
			float j = (v + a * x) / w;
			value[i] = target + decay * (x * c + j * s);
			velocity[i] = decay * (v * c - ((a * v + omega * omega * x) / w) * s);
		}
		// Tiny leftovers are snapped to exact zero when the spring rests at a zero target.
		if (Math.abs(value[i]) < 1e-7f && Math.abs(velocity[i]) < 1e-7f && target == 0) velocity[i] = value[i] = 0;
	}
}
