/*
 * Builds and normalizes player appearance settings from JSON and bundled resources. Every stored
 * breast value is derived from one preset loaded from resources. sanitize keeps only the enabled
 * flag from its input and returns a fresh copy of the preset, so client-sent shape values never
 * survive decoding. decode accepts both a wrapper object and a bare breast object. slim picks the
 * arm model from an explicit choice or from the profile's skin texture, and the rig loaders read
 * further resources on each call.
 */
package pro.lordara.lovsplayer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BreastData;
import pro.lordara.lovsplayer.npc.ModelShapeData;

public final class Appearance {

    /**
     * Loaded at class initialization, so a missing or unreadable resource makes read throw and
     * class initialization fail. Callers only get copies through preset, never this instance.
     */
    private static final BreastData PRESET =
            read(
                    "astrid_preset_1.json",
                    BreastData.class
            );

    public record Snapshot(
            UUID player,

            BreastData breast,

            int arms,

            HairSettings hair
    ) {

        /**
         * Hair always passes through HairSettings.safe, including the default supplied by the
         * shorter constructor.
         */
        public Snapshot {
            hair = HairSettings.safe(hair);
        }

        public Snapshot(
                UUID player,

                BreastData breast,

                int arms
        ) {
            this(
                    player,

                    breast,

                    arms,

                    HairSettings.DEFAULT
            );
        }

    }

    public record Settings(
            BreastData breast,

            int arms,

            HairSettings hair
    ) {

        public Settings {
            hair = HairSettings.safe(hair);
        }

        public Settings(
                BreastData breast,

                int arms
        ) {
            this(
                    breast,

                    arms,

                    HairSettings.DEFAULT
            );
        }

    }

    public static int arms(
            int value
    ) {

        // Values outside 0 to 2 fall back to 0: 2 stays 2, while 3 and -1 become 0.
        return value >= 0 && value <= 2
                ? value
                : 0;

    }

    public static boolean slim(
            int choice,
            GameProfile profile
    ) {

        // Choices 1 and 2 force the model (2 is slim); any other choice, such as 0, falls back to
        // the profile.
        if (choice == 1
                || choice == 2) {

            return choice == 2;

        }

        // Each textures property is Base64 JSON. The first one naming a SKIN decides, and
        // properties without one, or that fail to decode or parse, are skipped.
        for (Property property
                : profile
                .getProperties()
                .get("textures")) {

            try {

                JsonObject json =
                        JsonParser
                                .parseString(
                                        new String(
                                                Base64.getDecoder()
                                                        .decode(
                                                                property.value()
                                                        ),
                                                StandardCharsets.UTF_8
                                        )
                                )
                                .getAsJsonObject();

                JsonObject textures =
                        json.getAsJsonObject(
                                "textures"
                        );

                if (textures == null
                        || !textures.has(
                        "SKIN"
                )) {

                    continue;

                }

                JsonObject skin =
                        textures.getAsJsonObject(
                                "SKIN"
                        );

                JsonObject metadata =
                        skin.getAsJsonObject(
                                "metadata"
                        );

                // A SKIN without metadata or without a model counts as not slim.
                return metadata != null
                        && metadata.has(
                        "model"
                )
                        && "slim".equals(
                        metadata.get(
                                "model"
                        ).getAsString()
                );

            } catch (RuntimeException ignored) {
            }

        }

        // No skin model known: pick a stable choice from the profile id
        return Math.floorMod(
                profile.getId()
                        .hashCode(),
                18
        ) < 9;

    }

    public static Settings decode(
            String json
    ) {

        // Null or blank input yields defaults: the disabled preset, arms 0 and default hair.
        if (json == null
                || json.isBlank()) {

            return new Settings(
                    defaults(),

                    0
            );

        }

        // Invalid JSON or a non-object root throws here; decode does not catch it, so callers must
        // handle it.
        JsonObject object =
                JsonParser
                        .parseString(
                                json
                        )
                        .getAsJsonObject();

        // Without a breast key the whole object is read as BreastData, and arms and hair take
        // their defaults.
        if (!object.has(
                "breast"
        )) {

            return new Settings(
                    sanitize(
                            Clip.JSON.fromJson(
                                    object,
                                    BreastData.class
                            )
                    ),

                    0
            );

        }

        // In the wrapper form, a missing arms key gives 0, and hair is passed to HairSettings.read
        // even when absent, as null.
        return new Settings(
                sanitize(
                        Clip.JSON.fromJson(
                                object.get(
                                        "breast"
                                ),
                                BreastData.class
                        )
                ),

                object.has(
                        "arms"
                )
                        ? arms(
                        object.get(
                                "arms"
                        ).getAsInt()
                )
                        : 0,

                HairSettings.read(
                        object.get(
                                "hair"
                        )
                )
        );

    }

    public static BreastData preset() {

        return copy(PRESET);

    }

    public static BreastData selected(
            boolean enabled
    ) {

        // A fresh copy each time, so setting enabled never alters PRESET.
        BreastData b =
                preset();

        b.enabled =
                enabled;

        return b;

    }

    public static BodyData sceneRig() {

        // Read freshly on each call and then given a new ModelShapeData, replacing whatever shape
        // the resource held.
        BodyData data =
                read(
                        "scene_rig.json",
                        BodyData.class
                );

        data.modelShape =
                new ModelShapeData();

        return data;

    }

    public static BodyData reactionRig() {

        return read(
                "touch_reactions.json",
                BodyData.class
        );

    }

    private static <T> T read(
            String file,
            Class<T> type
    ) {

        try (
                InputStream in =
                        Appearance.class
                                .getResourceAsStream(
                                        "/assets/lovsplayer/appearance/"
                                                + file
                                )
        ) {

            // getResourceAsStream returns null for a missing resource; the file name becomes the
            // exception message.
            if (in == null) {
                throw new IllegalStateException(file);
            }

            return Clip.JSON.fromJson(
                    new String(
                            in.readAllBytes(),
                            StandardCharsets.UTF_8
                    ),
                    type
            );

        } catch (IOException e) {

            throw new IllegalStateException(
                    e
            );

        }

    }

    public static BreastData defaults() {

        return selected(false);

    }

    /**
     * Copies every public non-static field by reflection, shallowly: nested objects are shared
     * with the source, so only top-level field assignments on the copy stay independent.
     */
    public static BreastData copy(
            BreastData b
    ) {

        BreastData result =
                new BreastData();

        try {

            for (Field field
                    : BreastData.class.getFields()) {

                if (!Modifier.isStatic(
                        field.getModifiers()
                )) {

                    field.set(
                            result,
                            field.get(b)
                    );

                }

            }

            return result;

        } catch (IllegalAccessException e) {

            throw new IllegalStateException(
                    e
            );

        }

    }

    public static BreastData
    sanitize(
            BreastData source
    ) {

        // Only the enabled flag survives: a null source, or one with enabled false, gives the
        // disabled preset, and every other field of source is discarded.
        return selected(
                source != null
                        && source.enabled
        );

    }

    private Appearance() {
    }

}
