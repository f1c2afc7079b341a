// Host stand-in: the example start, a dedicated server or a client with its integrated server running the mod.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

/** {@code Example [server|client] [runDir]}: starts the mod the way the host does and prints what it sent and showed. */
public final class Example {
    public static void main(String[] args) throws Exception {
        boolean client = args.length > 0 && args[0].equals("client");
        Path run = args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("lovsplayer-run");
        System.out.println("run folder: " + run.toAbsolutePath());
        if (client) client(run);
        else server(run);
    }

    private static void server(Path run) {
        Host host = Host.load(Dist.DEDICATED_SERVER, run);
        System.out.println("payload registrar " + host.payloadVersions + ": " + host.toServer.keySet() + " " + host.toClient.keySet());
        host.startServer();
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        bob.moveTo(alice.getX() + 1, alice.getY(), alice.getZ(), 180, 0);
        host.tick(40);
        host.stopServer();
        print(host, List.of(alice, bob));
    }

    private static void client(Path run) throws java.io.IOException {
        // As the game's client does, the screens speak the mod's language file (en_us).
        try (var in = Example.class.getResourceAsStream("/assets/lovsplayer/lang/en_us.json")) {
            Language.inject(new Language(new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType())));
        }
        ClientHost client = ClientHost.start(run);
        var local = client.joinLocal("Alice");
        var bob = client.joinRemote("Bob");
        client.serverOf(bob).moveTo(local.getX(), local.getY(), local.getZ() + 1, 180, 0);
        Screen shown = null;
        for (int tick = 0; tick < 60; tick++) {
            // The interaction key (V) goes down at tick 10 and up at tick 30.
            if (tick == 10) client.key(InputConstants.KEY_V, true);
            if (tick == 30) client.key(InputConstants.KEY_V, false);
            client.tick();
            client.frame(0.5F);
            if (client.mc.screen != shown) {
                shown = client.mc.screen;
                System.out.println("tick " + tick + ": screen " + (shown == null ? "closed" : shown.getClass().getSimpleName()));
                for (String line : client.screenText()) System.out.println("    text: " + line);
            }
        }
        System.out.println("last frame drew " + client.rendered.size() + " players, " + client.lastVertices + " vertices");
        for (String line : client.screenText()) System.out.println("    text: " + line);
        ServerPlayer alice = client.serverPlayer, bobServer = client.serverOf(bob);
        client.stop();
        print(client.host, List.of(alice, bobServer));
    }

    private static void print(Host host, List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            System.out.println("packets to " + player.getName().getString() + ":");
            for (CustomPacketPayload payload : host.received(player)) {
                String text = payload.toString();
                System.out.println("    " + payload.type().id() + " " + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
            }
        }
    }

    private Example() {
    }
}
