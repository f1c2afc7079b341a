package pro.lordara.lovsplayer.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

// Compact JSON form of BoneTransform: a trimmed array [rx, ry, rz, height, shiftX, shiftZ].
public class BoneTransformAdapter implements JsonSerializer<BoneTransform>,
        JsonDeserializer<BoneTransform> {
    @Override
    public JsonElement serialize(BoneTransform t, Type type,
                                 JsonSerializationContext ctx) {
        float[] v = {t.rx, t.ry, t.rz, t.height, t.shiftX, t.shiftZ};
        int last = v.length;
        while (last > 0 && v[last - 1] == 0f) last--;
        JsonArray arr = new JsonArray();
        // Values are rounded to three decimals, e.g. 1.23456 becomes 1.235, so a save-and-load
        // cycle does not return the exact floats.
        for (int i = 0; i < last; i++) arr.add(round(v[i]));
        return arr;
    }

    @Override
    public BoneTransform deserialize(JsonElement el, Type type,
                                     JsonDeserializationContext ctx) {
        BoneTransform t = new BoneTransform();
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            if (a.size() > 0) t.rx = a.get(0).getAsFloat();
            if (a.size() > 1) t.ry = a.get(1).getAsFloat();
            if (a.size() > 2) t.rz = a.get(2).getAsFloat();
            // Rows of nine or more numbers read only rx, ry, rz and the height; shiftX and shiftZ
            // stay zero.
            if (a.size() >= 9) {
                // Legacy long rows: the fifth number is the Y offset, stored inverted.
                t.height = -a.get(4).getAsFloat();
            } else {
                if (a.size() > 3) t.height = a.get(3).getAsFloat();
                if (a.size() > 4) t.shiftX = a.get(4).getAsFloat();
                if (a.size() > 5) t.shiftZ = a.get(5).getAsFloat();
            }
        } else if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            t.rx = readFloat(o, "rx");
            t.ry = readFloat(o, "ry");
            t.rz = readFloat(o, "rz");
            t.height = o.has("height") ? o.get("height").getAsFloat() : -readFloat(o, "oy");
        }
        return t;
    }

    private static float readFloat(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsFloat() : 0f;
    }

    private static float round(float v) {
        return Math.round(v * 1000f) / 1000f;
    }
}
