/*
 * On dedicated servers, registers an AuditEndpoint as a platform MBean backed by an outbox folder
 * in the config directory. Each tick it feeds the endpoint the downed animation catalog, as
 * fingerprint-tab-name strings, and the UUIDs of players who are downed or in an interaction
 * session. A snapshot is sent only when the catalog generation changes or the busy list differs
 * from the last one sent. Finished help sessions, including those cut off at shutdown, become
 * CONTACT records. All state is static; it is reset on start and cleared on stop.
 */
package pro.lordara.lovsplayer;

import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import javax.management.ObjectName;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

import pro.lordara.lovsaudit.AuditEndpoint;
import pro.lordara.lovsaudit.AuditRecord;
import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.AnimationCategory;

@EventBusSubscriber(modid = LovsPlayer.ID)
public final class HelpAudit {
    private static final Logger LOG = LogUtils.getLogger();
    private static AuditEndpoint endpoint;
    /**
     * Starts at -1, so the first active tick sees a mismatch with any non-negative generation and
     * builds the catalog.
     */
    private static int generation = -1;
    private static String[] catalog = new String[0];
    private static final String[] EMPTY = new String[0];
    /**
     * Null means nothing has been sent. Arrays.equals(null, EMPTY) is false, so after a reset the
     * next tick sends a snapshot even when nobody is busy.
     */
    private static String[] lastBusy;

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Integrated servers skip the bridge. endpoint stays null and every other handler returns
        // early.
        if (!event.getServer().isDedicatedServer()) return;
        try {
            var bean = new AuditEndpoint(FMLPaths.CONFIGDIR.get()
                    .resolve("lovsplayer-audit/outbox"));
            // If registration throws, for example because the name is already registered, the
            // error is logged and endpoint stays unset.
            ManagementFactory.getPlatformMBeanServer().registerMBean(
                    bean, new ObjectName(
                            "pro.lordara.lovsplayer:type=HelpAudit"));
            endpoint = bean;
            // Forces a fresh catalog and busy snapshot on the first tick after start.
            generation = -1;
            lastBusy = null;
        } catch (Exception ex) { LOG.error("LovsPlayer audit bridge unavailable", ex); }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        var current = endpoint;
        if (current == null || !current.active()) return;

        boolean changed = generation != AnimationCatalog.generation();
        if (changed) {
            catalog = AnimationCatalog.entries().stream()
                    .filter(entry -> entry.category() == AnimationCategory.DOWNED)
                    .map(entry -> entry.fingerprint() + "\t" + entry.name())
                    .toArray(String[]::new);
            generation = AnimationCatalog.generation();
        }
        // When nothing is downed and no session exists, the shared EMPTY array is used without
        // scanning players. Otherwise ids follow the player-list order, so a mere reordering also
        // counts as a change.
        var busy = !DownedServer.any() && !InteractionServer.hasSessions() ? EMPTY
                : event.getServer().getPlayerList().getPlayers().stream()
                        .filter(player -> DownedServer.active(player.getUUID())
                                || InteractionServer.session(player.getUUID()) != null)
                        .map(player -> player.getUUID().toString())
                        .toArray(String[]::new);
        if (changed || !Arrays.equals(lastBusy, busy)) {
            current.snapshot(catalog, busy);
            lastBusy = busy;
        }
    }

    /**
     * Runs before DownedServer.stopping, which defers every downed player and so ends the help
     * sessions read here.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void stopping(ServerStoppingEvent event) {
        // Several players can return the same session. seen stores session ids so each helping
        // session is reported only once.
        var seen = new HashSet<UUID>();
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            var state = InteractionServer.session(player.getUUID());
            if (state != null && state.helping && seen.add(state.id)) {
                finished(state, "server_stopped");
            }
        }
    }

    /**
     * Sessions that are not helping are ignored. If no catalog entry matches the action,
     * orElseThrow fires; that and any persistence failure are logged and swallowed so gameplay
     * goes on. The timestamp is wall-clock milliseconds.
     */
    public static void finished(SessionState state, String reason) {
        var current = endpoint;
        if (current == null || !state.helping || !current.active()) return;
        try {
            AnimationBundle animation = AnimationCatalog.entries().stream()
                    .filter(entry -> entry.action() == state.action).findFirst().orElseThrow();
            var a = state.initiator();
            var b = state.recipient();
            current.completed(new AuditRecord(state.id, AuditRecord.Kind.CONTACT,
                    System.currentTimeMillis(), a.id, a.name, b.id, b.name,
                    animation.fingerprint(), animation.name(), reason, false));
        } catch (Exception ex) {
            LOG.error("Cannot persist help audit event {} (gameplay continues)", state.id, ex);
        }
    }

    public static void entering(SessionState state) {
        var current = endpoint;
        if (current == null || !current.active()) return;
        try {
            current.entering(state.actors.stream().map(actor -> actor.id.toString())
                    .toArray(String[]::new));
            // Clearing lastBusy makes the next tick send a full snapshot, even if the busy list
            // looks unchanged.
            lastBusy = null;
        } catch (Exception ex) { LOG.warn("Cannot announce audit busy state", ex); }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        var current = endpoint;
        if (current == null) return;
        // endpoint is cleared before unregistering, so any later tick or finished call returns
        // early.
        endpoint = null;
        lastBusy = null;
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(
                    new ObjectName(
                            "pro.lordara.lovsplayer:type=HelpAudit"));
        } catch (Exception ex) { LOG.warn("Cannot unregister help audit", ex); }
    }

    private HelpAudit() {
    }
}
