/*
 * Stores each player's appearance settings in the player's persistent data and keeps tracking
 * clients in sync. set decodes and normalizes client JSON, stores the normalized form and
 * broadcasts it. get reads the stored value through LegacyMigration and decodes it, falling back
 * to defaults. The event handlers resend appearance on login, on start of tracking and on respawn,
 * and copy the stored string across player clones.
 */
package pro.lordara.lovsplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import pro.lordara.lovsplayer.anim.Clip;

@EventBusSubscriber(modid = "lovsplayer")
public final class AppearanceServer {

    /**
     * Persistent-data key under which set stores the normalized settings JSON.
     */
    private static final String KEY =
            "lovsplayer_appearance";

    /**
     * Game time of each player's last accepted set call; removed on logout.
     */
    private static final Map<UUID, Long> LAST =
            new HashMap<>();

    public static Appearance.Settings get(
            ServerPlayer player
    ) {

        String json =
                LegacyMigration.appearance(
                        player.getPersistentData()
                );

        try {

            return Appearance.decode(
                    json
            );

        } catch (RuntimeException ignored) {

            // Stored data that fails to decode falls back to defaults instead of breaking packets.
            return Appearance.decode("");

        }

    }

    public static void set(
            ServerPlayer player,
            String json
    ) {

        long now =
                player.server
                        .overworld()
                        .getGameTime();

        // Throttle of 2 ticks: after a call at tick 100, one at 101 is dropped and one at 102 is
        // accepted; the default of -100 lets the first call through.
        if (now - LAST.getOrDefault(
                player.getUUID(),
                -100L
        ) < 2L) {

            return;

        }

        // Stamped before decoding, so even invalid JSON uses up the slot.
        LAST.put(
                player.getUUID(),
                now
        );

        try {

            // A decode failure throws before anything is stored or sent, and the catch below
            // swallows it.
            Appearance.Settings settings =
                    Appearance.decode(
                            json
                    );

            // The re-serialized Settings is stored, not the raw input, so only sanitized values
            // persist.
            player.getPersistentData()
                    .putString(
                            KEY,
                            Clip.JSON.toJson(
                                    settings
                            )
                    );

            // packet reads back through get, so viewers receive exactly what was stored.
            PacketDistributor
                    .sendToPlayersTrackingEntityAndSelf(
                            player,
                            packet(player),
                            new CustomPacketPayload[0]
                    );

        } catch (
                RuntimeException
                ignored
        ) {
        }

    }

    private static Network.Update
    packet(
            ServerPlayer player
    ) {

        Appearance.Settings s =
                get(player);

        return new Network.Update(
                "appearance",
                Clip.JSON.toJson(
                        new Appearance.Snapshot(
                                player.getUUID(),

                                s.breast(),

                                s.arms(),

                                s.hair()
                        )
                )
        );

    }

    @SubscribeEvent
    public static void login(
            PlayerEvent.PlayerLoggedInEvent e
    ) {

        if (e.getEntity()
                instanceof ServerPlayer p) {

            // The newcomer first receives every online player's appearance; then its own is sent
            // to itself and to the players tracking it.
            for (ServerPlayer other
                    : p.server
                    .getPlayerList()
                    .getPlayers()) {

                PacketDistributor
                        .sendToPlayer(
                                p,
                                packet(
                                        other
                                ),
                                new CustomPacketPayload[0]
                        );

            }

            PacketDistributor
                    .sendToPlayersTrackingEntityAndSelf(
                            p,
                            packet(p),
                            new CustomPacketPayload[0]
                    );

        }

    }

    @SubscribeEvent
    public static void track(
            PlayerEvent.StartTracking e
    ) {

        if (e.getEntity()
                instanceof ServerPlayer viewer
                && e.getTarget()
                instanceof ServerPlayer target) {

            // Sent whenever a player starts tracking another player, so clients that come into
            // range learn the target's appearance.
            PacketDistributor
                    .sendToPlayer(
                            viewer,
                            packet(
                                    target
                            ),
                            new CustomPacketPayload[0]
                    );

        }

    }

    @SubscribeEvent
    public static void clonePlayer(
            PlayerEvent.Clone e
    ) {

        // The original's stored string is copied onto the new player entity so the setting carries
        // over; when the returned string is empty, nothing is written.
        String json =
                LegacyMigration.appearance(
                        e.getOriginal()
                                .getPersistentData()
                );

        if (!json.isEmpty()) {

            e.getEntity()
                    .getPersistentData()
                    .putString(
                            KEY,
                            json
                    );

        }

    }

    @SubscribeEvent
    public static void respawn(
            PlayerEvent.PlayerRespawnEvent e
    ) {

        if (e.getEntity()
                instanceof ServerPlayer p) {

            // Respawn resends the stored settings to the player and to those tracking it.
            PacketDistributor
                    .sendToPlayersTrackingEntityAndSelf(
                            p,
                            packet(p),
                            new CustomPacketPayload[0]
                    );

        }

    }

    @SubscribeEvent
    public static void logout(
            PlayerEvent.PlayerLoggedOutEvent e
    ) {

        LAST.remove(
                e.getEntity()
                        .getUUID()
        );

    }

    private AppearanceServer() {
    }

}
