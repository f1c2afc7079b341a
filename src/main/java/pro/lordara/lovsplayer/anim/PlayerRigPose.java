/*
 * Converts a pose's root transform into the player model's space by scaling its translation by
 * 16/15 and moving the pivot of the root rotation to a raised point. convert shallow-copies the
 * map and replaces only root with an adjusted copy, so the source root is not modified.
 * convertDuet starts from convert, moves the chest yaw into body and re-expresses the remaining
 * chest tilt as Euler angles.
 */
package pro.lordara.lovsplayer.anim;

import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.npc.BoneTransform;

/** Переводит позу корня в систему координат модели игрока. */
public final class PlayerRigPose {
    public static Map<String, BoneTransform> convert(Map<String, BoneTransform> source) {
        HashMap<String, BoneTransform> result = new HashMap<>(source);
        BoneTransform r = result.getOrDefault("root", new BoneTransform()).copy();
        float visualScale = 15f / 16;
        float rigHeight = 1.501f;
        // Works out to (1.501 - .7 / .9375) × 16 ≈ 12.07, the height of the pivot offset rotated
        // below.
        float pivotHeight = (rigHeight - .7f / visualScale) * 16;
        float rad = 0.017453292519943295f;
        //Смещение точки вращения с учётом поворота корня.
        Vector3f center = new Quaternionf()
            .rotationZYX(r.rz * rad, r.ry * rad, r.rx * rad)
            .transform(new Vector3f(0, pivotHeight, 0));
        // Subtracting the rotated pivot makes the root turn about that raised point; with no
        // rotation center is (0, 12.07, 0), so height reduces to height / visualScale and the
        // shifts are only scaled.
        r.shiftX = r.shiftX / visualScale - center.x;
        r.height = r.height / visualScale - pivotHeight + center.y;
        r.shiftZ = r.shiftZ / visualScale - center.z;
        result.put("root", r);
        return result;
    }


    /** Вариант для совместной сцены: поворот chest переносится в body и chest. */
    public static Map<String, BoneTransform> convertDuet(Map<String, BoneTransform> source) {
        Map<String, BoneTransform> result = convert(source);
        // Body is read from source; its translation is dropped and the chest yaw is added to it.
        BoneTransform p = source.getOrDefault("body", new BoneTransform()).copy();
        BoneTransform chest = source.getOrDefault("chest", new BoneTransform());
        p.ry += chest.ry;
        p.shiftZ = 0;
        p.shiftX = 0;
        p.height = 0;
        result.put("body", p);
        //Наклон chest без yaw пересчитывается в эйлеровы углы.
        BoneTransform ch = new BoneTransform();
        // Tilt magnitude becomes the angle about the horizontal axis (rx, 0, -rz) / bend; rx 30
        // with rz 0 gives 30 degrees about X, which decomposes back to rx 30. Below .0001 the
        // chest stays a fresh transform, avoiding division by zero.
        float bend = (float) Math.hypot(chest.rx, chest.rz);
        float rad = 0.017453292519943295f;
        if (bend > .0001f) {
            Vector3f euler = new Quaternionf()
                .rotationAxis(bend * rad, chest.rx / bend, 0, -chest.rz / bend)
                .getEulerAnglesZYX(new Vector3f());
            ch.rx = euler.x / rad;
            ch.ry = euler.y / rad;
            ch.rz = euler.z / rad;
        }
        result.put("chest", ch);
        return result;
    }

    private PlayerRigPose() {
    }
}
