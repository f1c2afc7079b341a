/*
 * Finds where a shoulder sits for a given pose. The pose is run through a probe rig with default
 * body data and still physics, after the arm's own rotation is zeroed so only its parents place
 * it. The wide and slim probes are static, created on first use and reconfigured on every call, so
 * all calls share their state.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;

import pro.lordara.lovsplayer.Appearance;
import pro.lordara.lovsplayer.body.BodyPhysics;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;

final class AvatarKinematics {

    /**
     * Created lazily on the first shoulder call rather than at class load.
     */
    private static AvatarRig wide;
    private static AvatarRig slim;

    private static final BodyData WIDE = data(false);
    private static final BodyData SLIM = data(true);
    private static final BodyPhysics STILL = new BodyPhysics();

    private static BodyData data(boolean slim) {
        BodyData data = new BodyData();
        data.slim = slim;
        data.breast = Appearance.defaults();
        return data;
    }

    static Matrix4f shoulder(Map<String, BoneTransform> pose, boolean thin, boolean left, Matrix4f out) {
        if (wide == null) {
            wide = new AvatarRig(false);
            slim = new AvatarRig(true);
        }
        AvatarRig probe = thin ? slim : wide;
        BodyData data = thin ? SLIM : WIDE;

        // The caller's map is copied, and the arm transform is replaced by a copy, so the caller's
        // pose is not changed.
        Map<String, BoneTransform> neutral = new HashMap<>(pose);
        String key = left ? "left_arm" : "right_arm";
        // A pose without this arm falls back to a default transform.
        BoneTransform arm = neutral.getOrDefault(key, new BoneTransform()).copy();
        arm.rz = 0.0f;
        arm.ry = 0.0f;
        arm.rx = 0.0f;
        neutral.put(key, arm);

        probe.configure(data, neutral, 0.0f, STILL, true, true);
        PoseStack stack = new PoseStack();
        probe.touchBone(key, stack);
        // The result is written into out, which is also returned.
        return out.set(stack.last().pose());
    }

    private AvatarKinematics() {
    }
}
