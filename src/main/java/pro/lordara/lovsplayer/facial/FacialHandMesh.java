/*
 * Draws a skin-coloured hand, built from boxes and eight-sided tubes, that reaches toward the face
 * as progress rises from 0 to 1. Part 11 sets a single extended finger at the mouth, between the
 * upper and lower lip heights from FacialMesh, with the other fingers folded behind it. Any other
 * part draws an open palm at an anchor plus a clamped target offset, and part 12 extends those
 * fingers fully. All geometry goes through FacialMesh.box and FacialMesh.quad on the caller's pose
 * stack.
 */
package pro.lordara.lovsplayer.facial;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/** Stylized hand and fingers reaching toward the face. */
public final class FacialHandMesh {
	private FacialHandMesh() {}

	public static void render(PoseStack stack, VertexConsumer vertices, int light, FacialData properties, FacialPose pose,
			int part, int side, float progress, float targetRight, float targetUp) {
		render(stack, vertices, light, properties, pose, part, side, progress, targetRight, targetUp,
				(side < 0 ? -1f : 1f) * 2.65f, -2.7f);
	}

	/** Renders a reach anchored at the given point on the head plane. */
	public static void render(PoseStack stack, VertexConsumer vertices, int light, FacialData properties, FacialPose pose,
			int part, int side, float progress, float targetRight, float targetUp, float anchorRight, float anchorUp) {
		float t = FacialData.clamp(progress, 0f, 1f);
		// Below half a percent of progress nothing is drawn, so a hand at rest adds no geometry.
		if (t < 0.005f) return;
		boolean front = part == 11;
		boolean stroke = part == 12;
		float sideway = side < 0 ? -1f : 1f;
		// Targets are clamped so the palm stays within 0.35 sideways and 0.65 vertically of its
		// anchor.
		float x = front ? properties.x : anchorRight + FacialData.clamp(targetRight, -0.35f, 0.35f);
		float y = front ? (FacialMesh.upper(properties.x, properties, pose)
				+ FacialMesh.lower(properties.x, properties, pose)) * 0.5f
				: anchorUp + FacialData.clamp(targetUp, -0.65f, 0.65f);
		float reach = FacialExpression.ease(t);
		// A small offscreen wrist retreats beneath the picture plane until the fingertip arrives.
		float base = -4.2f - (1f - reach) * 5f;
		y += (1f - reach) * 5f;
		int skin = 0xffe0b79c;
		if (front) {
			float mouthOpen = FacialMesh.lower(properties.x, properties, pose)
					- FacialMesh.upper(properties.x, properties, pose);
			// Finger thickness follows the gap between lower and upper lip: a gap of 0.4 gives
			// 0.088, clamped to 0.015..0.14.
			float finger = Math.min(0.14f, Math.max(0.015f, mouthOpen * 0.22f));
			float tip = -4.0f + properties.depth * 0.45f - (1f - reach) * 5f;
			Vector3f lip = new Vector3f(x, y, tip);
			Vector3f fingerBase = new Vector3f(x + 0.4f, y + 0.45f, base - 0.9f);
			Vector3f wrist = new Vector3f(x + 0.9f, y + 1.15f, base - 1.5f);
			segment(stack, vertices, light, skin, wrist, fingerBase, finger * 1.35f);
			segment(stack, vertices, light, skin, fingerBase, lip, finger);
			palm(stack, vertices, light, skin, x + 0.8f, y + 1.5f, base - 1.9f);
			// The remaining four fingers stay folded back at the knuckles, spaced 0.38 apart.
			for (int i = 0; i < 4; i++) {
				float fx = x + 0.05f + i * 0.38f;
				Vector3f root = new Vector3f(fx, y + 1.15f, base - 1.9f);
				Vector3f knuckle = new Vector3f(fx, y + 0.55f, base - 1.7f);
				Vector3f inactive = new Vector3f(fx, y + 0.62f, base - 1.25f);
				segment(stack, vertices, light, skin, root, knuckle, 0.17f);
				segment(stack, vertices, light, skin, knuckle, inactive, 0.15f);
			}
			return;
		}
		float palmX = x + sideway * 0.35f;
		float palmY = y + 1.25f;
		palm(stack, vertices, light, skin, palmX, palmY, base - 0.48f);
		for (int i = 0; i < 4; i++) {
			// Fingers are centred on the palm at offsets -0.54 to 0.54, and lengths peak at the
			// second finger: 0.948, 1.128, 1.092, 0.912.
			float fx = palmX + (i - 1.5f) * 0.36f;
			// curl sets how far the tip reaches along the finger: a stroke extends it fully and
			// flat, otherwise it stops at 35 percent and tucks 0.18 back.
			float curl = stroke ? 1.0f : 0.35f;
			float length = 1.2f - Math.abs(i - 1.4f) * 0.18f;
			Vector3f root = new Vector3f(fx, palmY - 0.4f, base - 0.45f);
			Vector3f knuckle = new Vector3f(fx, palmY - 0.4f - length * 0.55f, base - 0.12f);
			Vector3f tip = new Vector3f(fx, palmY - 0.4f - length * curl, base + (stroke ? 0f : -0.18f));
			segment(stack, vertices, light, skin, root, knuckle, 0.17f);
			segment(stack, vertices, light, skin, knuckle, tip, 0.145f);
		}
		Vector3f wristBase = new Vector3f(palmX - sideway * 0.58f, palmY + 0.25f, base - 0.5f);
		Vector3f forearm = new Vector3f(x - sideway * 0.7f, y + 0.25f, base - 0.05f);
		segment(stack, vertices, light, skin, wristBase, forearm, 0.21f);
	}

	private static void palm(PoseStack stack, VertexConsumer vertices, int light, int skin,
			float x, float y, float z) {
		FacialMesh.box(stack, vertices, light, skin, x - 0.72f, y - 0.55f, z - 0.32f,
				x + 0.72f, y + 0.8f, z + 0.32f);
		// The box is followed by two tubes rising from its top edge, the second in a separate
		// colour.
		segment(stack, vertices, light, skin, new Vector3f(x, y + 0.65f, z), new Vector3f(x + 0.25f, y + 2.1f, z - 0.65f), 0.49f);
		segment(stack, vertices, light, 0xff454454, new Vector3f(x + 0.25f, y + 2f, z - 0.65f), new Vector3f(x + 0.9f, y + 4.8f, z - 2.2f), 0.55f);
	}

	/** Eight-sided capped tube between two points. */
	private static void segment(PoseStack stack, VertexConsumer vertices, int light, int color,
			Vector3f first, Vector3f second, float radius) {
		Vector3f axis = new Vector3f(second).sub(first).normalize();
		// The helper axis must not be near-parallel to the tube, or the cross product would
		// vanish, so a nearly vertical tube uses x instead of y.
		Vector3f seed = Math.abs(axis.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
		Vector3f u = new Vector3f(axis).cross(seed).normalize();
		Vector3f v = new Vector3f(axis).cross(u).normalize();
		Vector3f[] low = new Vector3f[8], high = new Vector3f[8];
		for (int i = 0; i < 8; i++) {
			double radians = (i + 0.5) * Math.PI / 4.0;
			Vector3f offset = new Vector3f(u).mul((float) Math.cos(radians) * radius)
					.fma((float) Math.sin(radians) * radius, v);
			low[i] = new Vector3f(first).add(offset);
			high[i] = new Vector3f(second).add(offset);
		}
		for (int i = 0; i < 8; i++) {
			int next = (i + 1) % 8;
			FacialMesh.quad(stack, vertices, light, color, low[i], low[next], high[next], high[i]);
			// Cap quads repeat the end centre as first and last vertex, which collapses them into
			// triangle fans that close both ends.
			FacialMesh.quad(stack, vertices, light, color, first, low[next], low[i], first);
			FacialMesh.quad(stack, vertices, light, color, second, high[i], high[next], second);
		}
	}
}
