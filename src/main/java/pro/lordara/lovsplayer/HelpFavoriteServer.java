/*
 * Server side of the help favorite. It reads the favorite from a player's persistent data,
 * resolves it against the catalog and pushes it to the client as a JSON update. select limits
 * requests per player by game time, checks player state and catalog generation, and always ends by
 * sending the stored value. Event handlers carry the favorite across player cloning, resend it on
 * respawn and prune the limiter map.
 */
package pro.lordara.lovsplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.AnimationCategory;
import pro.lordara.lovsplayer.anim.Clip;

@EventBusSubscriber(modid = LovsPlayer.ID)
public final class HelpFavoriteServer {
    /**
     * Game tick of each player's last accepted select; entries are removed on logout and cleared
     * on server stop.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static HelpFavorite get(ServerPlayer player) {
        return HelpFavorite.read(player.getPersistentData());
    }

    public static AnimationBundle selected(ServerPlayer player) {
        return get(player).resolve(AnimationCatalog.entries());
    }

    public static void send(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new Network.Update(
                "help_favorite", Clip.JSON.toJson(get(player))));
    }

    public static void select(ServerPlayer player, int action, int generation) {
        long now = player.server.overworld().getGameTime();
        // A request less than 2 ticks after the last accepted one only resends the current value
        // and leaves LAST unchanged. The -100 default always lets a player's first request
        // through. With last 500, tick 501 is rejected and 502 proceeds.
        if (now - LAST.getOrDefault(player.getUUID(), -100L) < 2) {
            send(player);
            return;
        }
        LAST.put(player.getUUID(), now);
        var entry = AnimationCatalog.entries().stream()
                .filter(value -> value.action() == action
                        && value.category() == AnimationCategory.DOWNED)
                .findFirst()
                .orElse(null);
        // Saving needs a living player who is not downed, a generation matching the server's
        // catalog and a valid DOWNED entry; choose returns false for a null entry.
        boolean saved = player.isAlive()
                && !DownedServer.active(player.getUUID())
                && generation == AnimationCatalog.generation()
                && HelpFavorite.choose(player.getPersistentData(), entry);
        player.displayClientMessage(Component.translatable(saved
                ? "lovsplayer.help.saved"
                : "lovsplayer.catalog.missing"), true);
        send(player);
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Carries the stored favorite over to the new player entity made on clone.
        HelpFavorite.copy(event.getOriginal().getPersistentData(),
                event.getEntity().getPersistentData());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Resyncs the client with the stored favorite after respawn.
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        LAST.clear();
    }

    private HelpFavoriteServer() {
    }
}
