/*
 * Immutable, validated hair-physics settings. The compact constructor runs on every creation, so
 * values from JSON, presets and the with-style copy methods all end up in range, and non-finite
 * floats are replaced by defaults. read accepts null, a preset number or a JSON object. dynamics
 * copies the values into a new HeadDynamicsData with ears, blink and gaze turned off.
 */
package pro.lordara.lovsplayer;

import com.google.gson.JsonElement;

import pro.lordara.lovsplayer.npc.HeadDynamicsData;

public record HairSettings(
        boolean enabled,
        float axisY,
        float angle,
        float motion,
        int bones,
        float damping
) {
    public static final HairSettings DEFAULT = new HairSettings(false, 2F, 0F, 8F, 4, 0.8F);

    /**
     * Because this runs for every copy as well, out-of-range input is clamped without warning. For
     * example, bones(12) yields 8 and angle(Float.NaN) yields 0.
     */
    public HairSettings {
        axisY = finite(axisY, 0F, 8F, 2F);
        angle = finite(angle, -35F, 35F, 0F);
        motion = finite(motion, 0F, 25F, 8F);
        bones = Math.clamp(bones, 2, 8);
        damping = finite(damping, 0.5F, 0.95F, 0.8F);
    }

    /**
     * Non-finite values get the fallback instead of being clamped, because Math.clamp returns NaN
     * when given NaN.
     */
    private static float finite(float value, float min, float max, float fallback) {
        return Float.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }

    public static HairSettings safe(HairSettings value) {
        return value == null ? DEFAULT : value;
    }

    /**
     * Ids of zero or below give the disabled DEFAULT. Id 1 enables a softer variant with motion 4
     * and damping 0.86. Any other positive id enables the default parameters.
     */
    public static HairSettings preset(int id) {
        if (id <= 0) return DEFAULT;
        return switch (id) {
            case 1 -> new HairSettings(true, 2F, 0F, 4F, 4, 0.86F);
            default -> new HairSettings(true, 2F, 0F, 8F, 4, 0.8F);
        };
    }

    /**
     * A numeric value selects a preset. Keys missing from an object take DEFAULT's values, and
     * enabled is true only when present and true. A string, boolean or array reaches
     * getAsJsonObject, which throws IllegalStateException.
     */
    public static HairSettings read(JsonElement value) {
        if (value == null || value.isJsonNull()) return DEFAULT;
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) return preset(value.getAsInt());

        var object = value.getAsJsonObject();
        return new HairSettings(
                object.has("enabled") && object.get("enabled").getAsBoolean(),
                object.has("axisY") ? object.get("axisY").getAsFloat() : 2F,
                object.has("angle") ? object.get("angle").getAsFloat() : 0F,
                object.has("motion") ? object.get("motion").getAsFloat() : 8F,
                object.has("bones") ? object.get("bones").getAsInt() : 4,
                object.has("damping") ? object.get("damping").getAsFloat() : 0.8F
        );
    }

    /**
     * Builds a new object on every call, so the caller owns it and may change it freely.
     */
    public HeadDynamicsData dynamics() {
        var value = new HeadDynamicsData();
        value.hairEnabled = enabled;
        value.hairAxisY = axisY;
        value.hairAngle = angle;
        value.hairMotion = motion;
        value.hairBones = bones;
        value.hairDamping = damping;
        value.earsEnabled = false;
        value.blinkEnabled = false;
        value.gazeEnabled = false;
        return value;
    }

    /**
     * Each copy method goes through the compact constructor, so its argument is clamped; the
     * receiver stays unchanged.
     */
    public HairSettings enabled(boolean value) {
        return new HairSettings(value, axisY, angle, motion, bones, damping);
    }

    public HairSettings axisY(float value) {
        return new HairSettings(enabled, value, angle, motion, bones, damping);
    }

    public HairSettings angle(float value) {
        return new HairSettings(enabled, axisY, value, motion, bones, damping);
    }

    public HairSettings motion(float value) {
        return new HairSettings(enabled, axisY, angle, value, bones, damping);
    }

    public HairSettings bones(int value) {
        return new HairSettings(enabled, axisY, angle, motion, value, damping);
    }

    public HairSettings damping(float value) {
        return new HairSettings(enabled, axisY, angle, motion, bones, value);
    }
}
