/*
 * Client-side cache of every player's breast, arm and hair appearance keyed by UUID, filled by
 * receive from server JSON snapshots and read through get, arms, hair and hairData. The public
 * preview fields override these values for the local player only and are checked before the
 * caches. save sends edited values to the server, and clear empties the caches and previews.
 */
package pro.lordara.lovsplayer.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import pro.lordara.lovsplayer.Appearance;
import pro.lordara.lovsplayer.HairSettings;
import pro.lordara.lovsplayer.Network;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.npc.BreastData;
import pro.lordara.lovsplayer.npc.HeadDynamicsData;

public final class AppearanceClient {
    /**
     * Filled lazily with defaults by get, and fully by receive.
     */
    private static final Map<UUID, BreastData> VALUES = new HashMap<>();
    private static final Map<UUID, Integer> ARMS = new HashMap<>();
    private static final Map<UUID, HairSettings> HAIR = new HashMap<>();
    private static final Map<UUID, HeadDynamicsData> HAIR_DATA = new HashMap<>();
    /**
     * Default dynamics are computed once and shared by every player without hair data.
     */
    private static final HeadDynamicsData DEFAULT_HAIR = HairSettings.DEFAULT.dynamics();
    public static HairSettings previewHair;
    /**
     * Holds the last previewed hair and its dynamics, so dynamics are recomputed only when the
     * preview changes rather than every frame.
     */
    private static HairSettings previewHairKey;
    private static HeadDynamicsData previewHairData;
    public static Integer previewArms;
    public static BreastData preview;

    private static boolean ownPreview(UUID id) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Preview values apply only when the id is the local player's.
        return previewHair != null && p != null && p.getUUID().equals(id);
    }

    public static HairSettings hair(UUID id) {
        return ownPreview(id) ? previewHair : HAIR.getOrDefault(id, HairSettings.DEFAULT);
    }

    public static HeadDynamicsData hairData(UUID id) {
        if (ownPreview(id)) {
            // Compares with equals, so an equal new settings object reuses the cached dynamics.
            if (!previewHair.equals(previewHairKey)) {
                previewHairKey = previewHair;
                previewHairData = previewHair.dynamics();
            }
            return previewHairData;
        }
        return HAIR_DATA.getOrDefault(id, DEFAULT_HAIR);
    }

    public static int arms(UUID id) {
        LocalPlayer p = Minecraft.getInstance().player;
        return previewArms != null && p != null && p.getUUID().equals(id) ? previewArms
                : ARMS.getOrDefault(id, 0);
    }

    public static BreastData get(UUID id) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (preview != null && player != null && player.getUUID().equals(id)) return preview;
        // computeIfAbsent stores the defaults, so later lookups return the same object.
        return VALUES.computeIfAbsent(id, key -> Appearance.defaults());
    }

    public static void receive(String json) {
        // Breast and arm values are normalized before caching, and hair dynamics are computed once
        // on receipt.
        Appearance.Snapshot s = Clip.JSON.fromJson(json, Appearance.Snapshot.class);
        VALUES.put(s.player(), Appearance.sanitize(s.breast()));
        ARMS.put(s.player(), Appearance.arms(s.arms()));
        HAIR.put(s.player(), s.hair());
        HAIR_DATA.put(s.player(), s.hair().dynamics());
    }

    public static void save(BreastData b, int arms) {
        PacketDistributor.sendToServer(new Network.AppearanceChange(Clip.JSON.toJson(
                new Appearance.Settings(Appearance.sanitize(b), Appearance.arms(arms)))));
    }

    /**
     * Same as above, but also sends hair settings.
     */
    public static void save(BreastData b, int arms, HairSettings hair) {
        PacketDistributor.sendToServer(new Network.AppearanceChange(Clip.JSON.toJson(
                new Appearance.Settings(Appearance.sanitize(b), Appearance.arms(arms), hair))));
    }

    /**
     * Also drops previews, so nothing stale survives into a new session.
     */
    public static void clear() {
        VALUES.clear();
        ARMS.clear();
        HAIR.clear();
        HAIR_DATA.clear();
        preview = null;
        previewArms = null;
        previewHair = null;
        previewHairKey = null;
        previewHairData = null;
    }

    private AppearanceClient() {}
}
