package pro.lordara.lovsplayer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import standin.ClientHost;
import standin.Host;

/** Starts the mod the way the host does, and speaks for players in packets. */
final class Hosts {
    /** A dedicated server running the mod in the run folder. */
    static Host dedicated(Path run) {
        Host host = Host.load(Dist.DEDICATED_SERVER, run, LovsPlayer.class);
        host.startServer();
        return host;
    }

    /** A client with its integrated server running the mod, and the local player logged in. */
    static ClientHost client(Path run, String local) {
        ClientHost client = ClientHost.start(run, LovsPlayer.class);
        client.joinLocal(local);
        return client;
    }

    /** A player's Network.Command, through the codec to the server handler, as the client sends it. */
    static void command(Host host, ServerPlayer player, int op, int target, int value, float x, float y) {
        host.sendCommand(player, new Network.Command(op, Network.NONE, target, value, x, y));
    }

    static void command(Host host, ServerPlayer player, int op, int target, int value) {
        command(host, player, op, target, value, 0F, 0F);
    }

    /** The updates of one kind the player has received, oldest first. */
    static List<Network.Update> updates(Host host, ServerPlayer player, String kind) {
        return host.received(player, Network.Update.class).stream().filter(u -> u.kind().equals(kind)).toList();
    }

    private Hosts() {
    }
}
