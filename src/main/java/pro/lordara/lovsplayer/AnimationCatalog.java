/*
 * Holds the server's animation catalogue and pushes it to clients. On server start it resets to
 * the built-in bundles, prepares the custom folder and loads it. A successful reload replaces the
 * entries, counts skipped files and bumps the generation. send streams one catalogue to a player
 * as a begin header, one data packet per entry and an end marker, all tagged with that generation,
 * followed by the favourites. request throttles each player and lets editors trigger a reload that
 * is rebroadcast to everyone.
 */
package pro.lordara.lovsplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.AnimationCategory;
import pro.lordara.lovsplayer.anim.AnimationFiles;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.HelpAnimations;

@EventBusSubscriber(modid = "lovsplayer")
public final class AnimationCatalog {

    private static final Logger LOG =
            LogUtils.getLogger();

    /**
     * Replaced whole on reload, start and stop rather than mutated, so a failed reload keeps the
     * previous list.
     */
    private static List<AnimationBundle> entries =
            HelpAnimations.builtins();

    /**
     * Game time of each player's last accepted request, used for throttling; cleared on logout and
     * on server stop.
     */
    private static final Map<UUID, Long> REQUESTS =
            new HashMap<>();

    /**
     * Bumped on every successful reload and never reset, not even on server stop.
     */
    private static int generation;

    /**
     * Number of errors reported by the last successful reload, shown in the header.
     */
    private static int skipped;

    public static int generation() {

        return generation;

    }

    public static List<AnimationBundle> entries() {

        return entries;

    }

    public record Header(
            int generation,

            int count,

            int skipped,

            boolean editable) {
    }

    public static Path directory() {

        return FMLPaths.MODSDIR.get()
                .resolve("lovsplayer")
                .resolve("animations");

    }

    public static Path directory(
            AnimationCategory category
    ) {

        return category.directory(
                directory()
        );

    }

    /**
     * Folder failures are logged, not thrown, so server start continues and reload then reports
     * its own outcome.
     */
    public static void prepare() {

        try {

            LegacyMigration.animations(
                    FMLPaths.MODSDIR.get()
            );

            CatalogInstructions.prepare(
                    directory()
            );

        } catch (IOException ex) {

            LOG.warn(
                    "Cannot create custom animation folder",
                    ex
            );

        }

    }

    private static boolean reload() {

        try {

            // State is assigned only after load returns, so an IOException leaves entries, skipped
            // and generation as they were.
            AnimationFiles.Result result =
                    AnimationFiles.load(
                            directory(),
                            HelpAnimations.builtins()
                    );

            entries =
                    result.animations();

            skipped =
                    result.errors().size();

            generation++;

            Clip.installCustom(
                    entries
            );

            for (String error
                    : result.errors()) {

                LOG.warn(
                        "Custom animation skipped: {}",
                        error
                );

            }

            LOG.info(
                    "Loaded {} custom paired animations from {}",
                    entries.size(),
                    directory()
            );

            return true;

        } catch (IOException ex) {

            LOG.warn(
                    "Animation catalogue unchanged: cannot read folder",
                    ex
            );

            return false;

        }

    }

    public static boolean allowed(
            int action
    ) {

        // Accepts the dynamic actions and ids 4 to 6 outright, and any other id only when some
        // loaded entry has that action in the PAIRED category.
        return Actions.dynamic(action)
                || action >= 4
                && action <= 6
                || entries.stream()
                .anyMatch(e -> e.action() == action
                        && e.category()
                        == AnimationCategory.PAIRED);

    }

    public static boolean editable(
            ServerPlayer player
    ) {

        GameProfile owner =
                player.server
                        .getSingleplayerProfile();

        // Players at permission level 2 or higher may edit, and so may the owner of a singleplayer
        // world; the owner null check covers servers without a singleplayer profile.
        return player.hasPermissions(2)
                || player.server.isSingleplayer()
                && owner != null
                && owner.getId().equals(
                player.getUUID()
        );

    }

    public static void send(
            ServerPlayer player
    ) {

        // The header carries the entry count, so the begin and end markers bracket exactly that
        // many data packets of one generation.
        PacketDistributor.sendToPlayer(
                player,
                new Network.Update(
                        "catalog_begin",
                        Clip.JSON.toJson(
                                new Header(
                                        generation,

                                        entries.size(),

                                        skipped,

                                        editable(player)
                                )
                        )
                ),
                new CustomPacketPayload[0]
        );

        for (AnimationBundle entry
                : entries) {

            PacketDistributor.sendToPlayer(
                    player,
                    new Network.CatalogData(
                            generation,

                            entry.action(),

                            entry.json()
                                    .getBytes(
                                            StandardCharsets.UTF_8
                                    )
                    ),
                    new CustomPacketPayload[0]
            );

        }

        PacketDistributor.sendToPlayer(
                player,
                new Network.Update(
                        "catalog_end",
                        Integer.toString(
                                generation
                        )
                ),
                new CustomPacketPayload[0]
        );

        HelpFavoriteServer.send(
                player
        );

    }

    public static void request(
            ServerPlayer player,
            boolean reload
    ) {

        long now =
                player.server
                        .overworld()
                        .getGameTime();

        // A player with no entry defaults to -100, so the first request passes. After a request at
        // tick 1000, one at 1030 is ignored (30 < 40) and one at 1040 is accepted.
        if (now - REQUESTS.getOrDefault(
                player.getUUID(),
                -100L
        ) < 40L) {

            return;

        }

        // Recorded before the reload and permission checks, so any accepted request starts a new
        // cooldown.
        REQUESTS.put(
                player.getUUID(),
                now
        );

        // A reload request from someone not allowed to edit is ignored, and they only receive the
        // current catalogue.
        if (reload
                && editable(
                player
        )) {

            // Reloading is refused while an interaction is running; the requester still gets the
            // unchanged catalogue.
            if (InteractionServer.busy()) {

                player.displayClientMessage(
                        Component.translatable(
                                "lovsplayer.catalog.busy"
                        ),
                        true
                );

                send(
                        player
                );

                return;

            }

            if (reload()) {

                // Every connected player, the requester included, gets the new generation, hence
                // the early return.
                for (ServerPlayer viewer
                        : player
                        .server
                        .getPlayerList()
                        .getPlayers()) {

                    send(
                            viewer
                    );

                }

                return;

            }

            // A failed reload reports the failure and falls through to resend the unchanged
            // catalogue.
            player.displayClientMessage(
                    Component.translatable(
                            "lovsplayer.catalog.failed"
                    ),
                    true
            );

        }

        send(
                player
        );

    }

    @SubscribeEvent
    public static void starting(
            ServerAboutToStartEvent event
    ) {

        // Reset to the built-ins first, so that if the folder cannot be read the server still runs
        // with them.
        entries =
                HelpAnimations.builtins();

        Clip.installCustom(
                entries
        );

        prepare();

        reload();

    }

    @SubscribeEvent
    public static void login(
            PlayerEvent.PlayerLoggedInEvent event
    ) {

        if (event.getEntity()
                instanceof ServerPlayer p) {

            send(
                    p
            );

        }

    }

    @SubscribeEvent
    public static void logout(
            PlayerEvent.PlayerLoggedOutEvent event
    ) {

        REQUESTS.remove(
                event.getEntity()
                        .getUUID()
        );

    }

    @SubscribeEvent
    public static void stopped(
            ServerStoppedEvent event
    ) {

        // Empties both the catalogue and Clip's installed list when the server stops.
        entries = List.of();

        Clip.installCustom(
                entries
        );

        REQUESTS.clear();

    }

    private AnimationCatalog() {
    }

}
