/*
 * Holds the whole saved body description of an NPC and turns it into compact JSON and back.
 * Serialization uses one Gson with custom adapters, so pose bones become short number arrays and
 * adornments use their own codec. fromBodyJson always runs normalizeBody, which replaces null
 * nested objects with defaults, asks each one to normalize itself, caps the head decorations and
 * forces the adult rig. Code that reads nested fields after loading depends on that order.
 */
package pro.lordara.lovsplayer.npc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import pro.lordara.lovsplayer.adornments.AdornmentCodec;
import pro.lordara.lovsplayer.adornments.AdornmentProject;
import pro.lordara.lovsplayer.facial.FacialData;

public class BodyData {
    /** Compact Gson rules for saved bodies. */
    private static final Gson BODY_JSON = new GsonBuilder()
            .registerTypeAdapter(BoneTransform.class, new BoneTransformAdapter())
            .registerTypeAdapter(AdornmentProject.class, AdornmentCodec.ADAPTER)
            .create();

    public String skinUrl = "";
    public boolean slim = true;
    /** Exact horizontal upper-arm width in NPC pixels. 0 uses the slim/wide default. */
    public float armWidth = 0.0f;
    public pro.lordara.lovsplayer.npc.ModelShapeData modelShape =
            new pro.lordara.lovsplayer.npc.ModelShapeData();
    /** Show the skin's second layer in 3D. */
    public boolean skinLayers3d = false;

    /** Optional imported Blockbench model used as this NPC's body geometry. */
    public String blockbenchModel = "";
    public float scale = 1.0f;
    public boolean child = false;
    public float posOffsetY = 0.0f;
    public BreastData breast = new BreastData();
    /** Optional styling boxes attached to the head. */
    public List<HeadDecorationData> headDecorations = new ArrayList<>();
    public AdornmentProject adornments = new AdornmentProject();
    public PortraitData portrait = new PortraitData();
    public FaceData face = new FaceData();
    public FacialData facial = new FacialData();
    public HeadDynamicsData headDynamics = new HeadDynamicsData();

    public NpcEquipment gear = new NpcEquipment();

    public Map<String, BoneTransform> pose = new HashMap<>();

    public String rootPivot = "center";
    public float pivotX = 0.0f;
    public float pivotY = 0.0f;
    public float pivotZ = 0.0f;

    /**
     * Reading a bone adds a zero transform to pose when it is missing, so even a read-only lookup
     * grows the map and later serializes that bone as an empty array.
     */
    public BoneTransform bone(NpcBone b) {
        return pose.computeIfAbsent(b.id, k -> new BoneTransform());
    }

    public float armWidthValue() {
        // A value of zero or below means unset and falls back to 3 for slim or 4 for wide. The
        // result is then clamped to 2–4, so 5 gives 4 and 1.5 gives 2.
        float fallback = armWidth > 0.0f ? armWidth : (slim ? 3.0f : 4.0f);
        return Math.max(2.0f, Math.min(4.0f, fallback));
    }

    public String bodyJson() { return BODY_JSON.toJson(this, BodyData.class); }

    public static BodyData fromBodyJson(String json) {
        // Gson returns null for empty input, which is turned into an exception here instead of a
        // null body.
        BodyData body = BODY_JSON.fromJson(json, BodyData.class);
        if (body == null) throw new IllegalArgumentException("Empty body preset");
        body.normalizeBody();
        return body;
    }

    /**
     * The rig is adult-only: the child flag is cleared and a child scale below 1 is raised to 1.
     */
    public void normalizeAdultRig() {
        // The scale check must come before child is cleared: a child at scale 0.5 becomes scale 1,
        // while an adult at 0.5 keeps it.
        if (child && scale < 1.0f) scale = 1.0f;
        child = false;
    }

    /** Sanitizes persisted and deserialized body data. */
    public void normalizeBody() {
        if (adornments == null) adornments = new AdornmentProject();
        normalizeAdultRig();
        if (pose == null) pose = new HashMap<>();
        if (breast == null) breast = new BreastData();
        breast.normalizeRotations();
        if (modelShape == null) modelShape = new pro.lordara.lovsplayer.npc.ModelShapeData();
        modelShape.normalize();
        if (face == null) face = new FaceData();
        face.normalize();
        if (facial == null) facial = new FacialData();
        facial.normalize();
        if (headDynamics == null) headDynamics = new HeadDynamicsData();
        headDynamics.normalize();
        if (headDecorations == null) headDecorations = new ArrayList<>();
        // Nulls are removed before the cap, so the 64 kept entries are all real. The sublist is
        // copied so the field does not keep a view of the longer list.
        headDecorations.removeIf(Objects::isNull);
        if (headDecorations.size() > 64) {
            headDecorations = new ArrayList<>(headDecorations.subList(0, 64));
        }
        for (HeadDecorationData decoration : headDecorations) decoration.normalize();
        if (gear == null) gear = new NpcEquipment();
        if (portrait == null) portrait = new PortraitData();
        if (blockbenchModel == null) blockbenchModel = "";
        if (skinUrl == null) skinUrl = "";
    }

}
