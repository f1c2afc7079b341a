/*
 * Rebuilds a player model's bone chain from a pose map and an actor motion to get world points for
 * the head, torso, knees and palms. Each chain starts from one root frame: position, yaw, a
 * flipped 0.9375 scale and root offsets in sixteenths. On these lookups it aims the head, measures
 * eye clearance against another head, grounds a pose, and solves the shoulder and elbow angles
 * that bring a palm to a target, writing the angles back into the pose map.
 */
package pro.lordara.lovsplayer.relationships;

import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;

/** Player model kinematics for two-player affection poses. */
public final class AffectionRig {
    /**
     * Missing bones read as a default transform, and every read goes through that bone's clamp, so
     * the matrices get angles within its limits.
     */
    static final float R = (float) (Math.PI / 180); static BoneTransform b(Map<String,BoneTransform> p, String id) { return NpcBone.byId(id).clamped(p.getOrDefault(id, new BoneTransform())); }
    static Matrix4f turn(Matrix4f m, BoneTransform b) { return m.rotateZYX(b.rz * R, b.ry * R, b.rx * R); }

    static Matrix4f upper(Map<String,BoneTransform> p, ActorMotion m) {
        BoneTransform root = b(p, "root");
        Matrix4f mat = turn(new Matrix4f().translate(m.x, m.y, m.z).rotateY((180 - m.yaw) * R)
                .scale(-0.9375f, -0.9375f, 0.9375f).translate(0, -1.501f, 0)
                .translate(root.shiftX / 16f, -root.height / 16f, root.shiftZ / 16f), root);
        // Body and chest pivots sit at fixed offsets along the flipped y axis; the returned frame
        // is the parent of head and arms.
        return mat.translate(0, 0.75f, 0).rotateZYX(b(p, "body").rz * R, b(p, "body").ry * R, b(p, "body").rx * R)
                .translate(0, -0.375f, 0).rotateZYX(b(p, "chest").rz * R, b(p, "chest").ry * R, b(p, "chest").rx * R);
    }
    public static Vector3f head(Map<String,BoneTransform> p, ActorMotion m, float x, float y, float z) {
        return turn(upper(p, m).translate(0, -0.375f, 0), b(p, "head")).transformPosition(new Vector3f(x, y, z));
    }
    public static Matrix4f headFrame(Map<String,BoneTransform> p, ActorMotion m) {
        return turn(upper(p, m).translate(0, -0.375f, 0), b(p, "head"));
    }

    /** Turns the head toward target, clamped to the head's pitch and yaw limits. */
    public static void lookAt(Map<String,BoneTransform> p, ActorMotion motion, Vector3f target) {
        // Requires a head entry, which it rotates in place; the target is moved into the head's
        // parent frame.
        Matrix4f base = upper(p, motion).translate(0, -0.375f, 0).invert(); BoneTransform head = p.get("head");
        // Direction is taken from the eye point 0.25 from the neck pivot, the same point
        // eyeClearance uses.
        Vector3f direction = base.transformPosition(new Vector3f(target)).sub(0, -0.25f, 0).normalize();
        new Quaternionf().rotationZ(-head.rz * R).transform(direction);
        // Removing the head's roll first keeps the pitch and yaw on untilted axes; each is then
        // clamped to the head's range in degrees.
        head.rx = Math.clamp((float) Math.asin(direction.y) / R, -45, 60);
        head.ry = Math.clamp((float) Math.atan2(-direction.x, -direction.z) / R, -65, 65);
    }

    /** Signed distance from this head's eye point to the other head's box (negative inside). */
    public static float eyeClearance(Map<String,BoneTransform> p, ActorMotion m, Map<String,BoneTransform> other, ActorMotion om) {
        Vector3f local = headFrame(other, om).invert().transformPosition(head(p, m, 0, -0.25f, 0));
        // Head box half-extent is 0.28125 per axis, centred 0.25 from the neck pivot; these are
        // per-axis distances past its faces.
        float ax = Math.abs(local.x) - 0.28125f, ay = Math.abs(local.y + 0.25f) - 0.28125f, az = Math.abs(local.z) - 0.28125f;
        // Box signed distance scaled by 0.9375: local (0.5, -0.25, 0) gives ax 0.21875, so 0.205
        // outside, and the box centre gives -0.264.
        return 0.9375f * (float) Math.sqrt(Math.max(ax, 0) * Math.max(ax, 0) + Math.max(ay, 0) * Math.max(ay, 0) + Math.max(az, 0) * Math.max(az, 0))
                + 0.9375f * Math.min(0, Math.max(ax, Math.max(ay, az)));
    }

    public static Vector3f torso(Map<String,BoneTransform> p, ActorMotion m, float x, float y, float z) { return upper(p, m).transformPosition(new Vector3f(x, y, z)); }

    /** Lowest world y of the leg and shin boxes. */
    public static float floorBottom(Map<String,BoneTransform> p, ActorMotion m) {
        BoneTransform root = b(p, "root");
        Matrix4f base = turn(new Matrix4f().translate(m.x, m.y, m.z).rotateY((180 - m.yaw) * R)
                .scale(-0.9375f, -0.9375f, 0.9375f).translate(0, -1.501f, 0)
                .translate(root.shiftX / 16f, -root.height / 16f, root.shiftZ / 16f), root);
        float low = Float.POSITIVE_INFINITY;
        for (boolean right : new boolean[]{false, true}) {
            String side = right ? "right_" : "left_";
            Matrix4f thigh = turn(new Matrix4f(base).translate((right ? -1.9f : 1.9f) / 16, 0.75f, 0), b(p, side + "leg"));
            low = Math.min(low, boxBottom(thigh, -2.3f, -0.3f, -2.3f, 2.3f, 6.3f, 2.3f));
            // The thigh box is already measured, so mutating thigh is fine; the shin pivots 0.375
            // further along it.
            Matrix4f shin = turn(thigh.translate(0, 0.375f, 0), b(p, side + "shin"));
            low = Math.min(low, boxBottom(shin, -2.3f, -1.3f, -2.3f, 2.3f, 6.3f, 2.3f));
        }
        return low;
    }
    static float boxBottom(Matrix4f matrix, float x1,float y1,float z1,float x2,float y2,float z2) {
        float low = Float.POSITIVE_INFINITY;
        for (float x : new float[]{x1,x2}) for (float y : new float[]{y1,y2}) for (float z : new float[]{z1,z2})
            low = Math.min(low, matrix.transformPosition(new Vector3f(x/16,y/16,z/16)).y);
        return low;
    }
    /** Copy of the motion shifted down by {@link #floorBottom(Map, ActorMotion)}. */
    public static ActorMotion grounded(Map<String,BoneTransform> p, ActorMotion m) {
        // floorBottom includes m.y, so this puts the lowest leg corner at world y 0: m.y 64 with a
        // corner at 63.9 becomes 0.1.
        m = m.copy(); m.y -= floorBottom(p, m); return m;
    }
    /** World position of the knee on the given side. */
    public static Vector3f knee(Map<String,BoneTransform> p, ActorMotion m, boolean right) {
        BoneTransform root = b(p, "root");
        Matrix4f base = turn(new Matrix4f().translate(m.x, m.y, m.z).rotateY((180 - m.yaw) * R)
                .scale(-0.9375f, -0.9375f, 0.9375f).translate(0, -1.501f, 0)
                .translate(root.shiftX / 16f, -root.height / 16f, root.shiftZ / 16f), root);
        // Returns the point 0.375 along the thigh, where floorBottom pivots the shin.
        return turn(base.translate((right ? -1.9f : 1.9f) / 16, 0.75f, 0), b(p, right ? "right_leg" : "left_leg"))
                .transformPosition(new Vector3f(0, 0.375f, 0));
    }

    /** World position of the palm for classic or slim arms, following shoulder and elbow. */
    public static Vector3f palm(Map<String,BoneTransform> p, ActorMotion m, boolean slim, boolean right) {
        String side = right ? "right_" : "left_"; float sign = right ? -1 : 1;
        // Slim arms use a 3.5 rather than 4 sixteenth shoulder offset and a half rather than one
        // sixteenth palm offset.
        return turn(turn(upper(p, m).translate(sign * 5 / 16f, (slim ? -3.5f : -4) / 16f, 0), b(p, side + "arm"))
                .translate(0, 0.25f, 0), b(p, side + "forearm")).transformPosition(new Vector3f(sign * (slim ? 0.5f : 1) / 16f, 0.34375f, 0));
    }

    /** Bounded solver over shoulder X/Y/Z and elbow so the palm reaches the target: a coarse search
     * (skipped when warm) followed by damped least-squares steps. */
    public static void fit(Map<String,BoneTransform> p, ActorMotion m, boolean slim, boolean right, Vector3f t) { fit(p, m, slim, right, t, false); }
    public static void fit(Map<String,BoneTransform> p, ActorMotion m, boolean slim, boolean right, Vector3f t, boolean warm) {
        String side = right ? "right_" : "left_";
        BoneTransform a = p.get(side + "arm"), f = p.get(side + "forearm");
        // v holds shoulder rx, ry, rz and elbow rx in degrees; seed keeps the start for the
        // score's pull back toward it. The map needs arm and forearm entries.
        float[] v = {a.rx, a.ry, a.rz, f.rx}, seed = v.clone();
        float[] lo = {-170, -90, -120, -145}, hi = {55, 90, 120, 0};
        // Coarse pass: for each shrinking step, four sweeps try plus and minus the step on each
        // angle within its limits and keep only strict improvements.
        if (!warm) for (float step : new float[]{25, 12, 6, 3, 1.5f, 0.75f, 0.35f})
            for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) {
                float base = v[j], best = base;
                set(a, f, v); double score = score(p, m, slim, right, t, v, seed);
                for (int direction : new int[]{-1, 1}) {
                    v[j] = Math.clamp(base + direction * step, lo[j], hi[j]);
                    set(a, f, v); double candidate = score(p, m, slim, right, t, v, seed);
                    if (candidate < score) { score = candidate; best = v[j]; }
                }
                v[j] = best;
            }
        set(a, f, v);
        // At most 64 damped least-squares steps, or 14 when warm, stopping once the palm is within
        // 0.002 of the target.
        for (int i = 0; i < (warm ? 14 : 64); i++) {
            Vector3f palm = palm(p, m, slim, right), error = new Vector3f(t).sub(palm);
            if (error.lengthSquared() < 0.000004f) break;
            Vector3f[] columns = new Vector3f[4]; Matrix3f normal = new Matrix3f().zero();
            for (int j = 0; j < 4; j++) {
                float old = v[j]; v[j] += 0.25f; set(a, f, v);
                // A 0.25 degree finite difference times 4 gives palm movement per degree of this
                // angle.
                columns[j] = palm(p, m, slim, right).sub(palm).mul(4);
                v[j] = old; set(a, f, v);
                Vector3f c = columns[j];
                normal.m00(normal.m00()+c.x*c.x).m01(normal.m01()+c.x*c.y).m02(normal.m02()+c.x*c.z)
                        .m10(normal.m10()+c.y*c.x).m11(normal.m11()+c.y*c.y).m12(normal.m12()+c.y*c.z)
                        .m20(normal.m20()+c.z*c.x).m21(normal.m21()+c.z*c.y).m22(normal.m22()+c.z*c.z);
            }
            // The small damping keeps the 3x3 normal matrix invertible when the columns nearly
            // line up.
            normal.m00(normal.m00()+0.000002f).m11(normal.m11()+0.000002f).m22(normal.m22()+0.000002f);
            Vector3f delta = normal.invert().transform(error); float[] before = v.clone(); float old = error.lengthSquared();
            // The step is Jᵀ times the damped solve, capped at 4 degrees per angle and clamped to
            // limits; a step that raises the error is undone and ends the loop.
            for (int j = 0; j < 4; j++) v[j] = Math.clamp(v[j] + Math.clamp(columns[j].dot(delta), -4f, 4f), lo[j], hi[j]);
            set(a, f, v); if (palm(p, m, slim, right).distanceSquared(t) > old) { v = before; set(a, f, v); break; }
        }
    }
    static double score(Map<String,BoneTransform> p, ActorMotion m, boolean slim, boolean right, Vector3f t, float[] v, float[] seed) {
        double s = palm(p, m, slim, right).distanceSquared(t);
        // 3e-8 per squared degree: 10 degrees off the seed adds 3e-6, enough to break near-ties.
        for (int j = 0; j < 4; j++) s += 0.00000003 * Math.pow(v[j] - seed[j], 2);
        return s;
    }
    static void set(BoneTransform a, BoneTransform f, float[] v) { a.rx = v[0]; a.ry = v[1]; a.rz = v[2]; f.rx = v[3]; }

    private AffectionRig() {}
}
