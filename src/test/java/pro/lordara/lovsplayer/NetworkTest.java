/*
 * Checks the mod's payload registration on a dedicated server: the protocol version is "14", and
 * three payloads go to the server and two to the client, in that order. Each codec round-trips a
 * sample to an equal value with no bytes left over. Size limits are enforced both when encoding
 * and when decoding a hand-forged buffer. Invalid commands produce no effect on the server. Each
 * test starts its own host in host, and stop shuts it down after every test.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.Host;

class NetworkTest {
    @TempDir
    Path run;
    Host host;

    @AfterEach
    void stop() {
        host.stopServer();
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> StreamCodec<RegistryFriendlyByteBuf, T> codec(Host host, CustomPacketPayload.Type<T> type) {
        // Looks the id up among the server-bound registrations first, then the client-bound ones;
        // the cast is unchecked because the registration holds a wildcard codec.
        PayloadRegistrar.Registration<?> reg = host.toServer.containsKey(type.id()) ? host.toServer.get(type.id()) : host.toClient.get(type.id());
        return (StreamCodec<RegistryFriendlyByteBuf, T>) reg.codec();
    }

    private static <T extends CustomPacketPayload> T roundTrip(Host host, CustomPacketPayload.Type<T> type, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec(host, type).encode(buf, payload);
        T decoded = codec(host, type).decode(buf);
        // No readable bytes left means decode consumed exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
        return decoded;
    }

    @Test
    void registeredCodecsCarryEveryPayload() {
        host = Hosts.dedicated(run);
        assertEquals(List.of("14"), host.payloadVersions);
        assertEquals(List.of(Network.SleepOffer.TYPE.id(), Network.AppearanceChange.TYPE.id(), Network.Command.TYPE.id()),
            List.copyOf(host.toServer.keySet()));
        assertEquals(List.of(Network.CatalogData.TYPE.id(), Network.Update.TYPE.id()), List.copyOf(host.toClient.keySet()));

        var offer = new Network.SleepOffer(42, new BlockPos(-3, 70, 12));
        assertEquals(offer, roundTrip(host, Network.SleepOffer.TYPE, offer));
        // The non-ASCII character checks that the string survives beyond plain ASCII.
        var look = new Network.AppearanceChange("{\"preset\":\"ä\"}");
        assertEquals(look, roundTrip(host, Network.AppearanceChange.TYPE, look));
        var command = new Network.Command(16, UUID.randomUUID(), 7, -2, 0.5F, -1F);
        assertEquals(command, roundTrip(host, Network.Command.TYPE, command));
        var update = new Network.Update("catalog_begin", "{\"count\":10}");
        assertEquals(update, roundTrip(host, Network.Update.TYPE, update));
        // Compared field by field, because a record holding a byte[] compares the array by
        // reference in equals.
        var data = roundTrip(host, Network.CatalogData.TYPE, new Network.CatalogData(3, -101, new byte[]{1, 2, 3}));
        assertEquals(3, data.generation());
        assertEquals(-101, data.action());
        assertArrayEquals(new byte[]{1, 2, 3}, data.json());
    }

    @Test
    void oversizedFieldsAreRefusedOnBothSides() {
        host = Hosts.dedicated(run);
        // 4096 characters of appearance JSON pass and 4097 are refused on encode; an Update kind
        // of 17 characters is refused too.
        assertEquals(4096, roundTrip(host, Network.AppearanceChange.TYPE, new Network.AppearanceChange("a".repeat(4096))).json().length());
        assertThrows(RuntimeException.class, () -> codec(host, Network.AppearanceChange.TYPE)
            .encode(new RegistryFriendlyByteBuf(), new Network.AppearanceChange("a".repeat(4097))));
        assertThrows(RuntimeException.class, () -> codec(host, Network.Update.TYPE)
            .encode(new RegistryFriendlyByteBuf(), new Network.Update("k".repeat(17), "{}")));
        // 524288 bytes of catalog data pass and one byte more throws IllegalArgumentException.
        assertEquals(524288, roundTrip(host, Network.CatalogData.TYPE, new Network.CatalogData(1, 1, new byte[524288])).json().length);
        assertThrows(IllegalArgumentException.class, () -> codec(host, Network.CatalogData.TYPE)
            .encode(new RegistryFriendlyByteBuf(), new Network.CatalogData(1, 1, new byte[524289])));

        // Written by hand (generation 1, action 1, then a length of 524289 and that many bytes),
        // so it passes no encoder check and decode must refuse it itself.
        RegistryFriendlyByteBuf forged = new RegistryFriendlyByteBuf();
        forged.writeVarInt(1);
        forged.writeVarInt(1);
        forged.writeVarInt(524289);
        forged.writeBytes(new byte[524289]);
        assertThrows(RuntimeException.class, () -> codec(host, Network.CatalogData.TYPE).decode(forged));
    }

    @Test
    void invalidCommandsNeverReachTheServer() {
        host = Hosts.dedicated(run);
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        // At yaw -90 Alice faces +x toward Bob, who stands 1.5 blocks away facing back at her.
        alice.moveTo(0, 64, 0, -90F, 0F);
        bob.moveTo(1.5, 64, 0, 90F, 0F);
        host.tick(20);

        // x 1.01 and a NaN y are refused while 1 and -1 pass below; op 17 is one above the 16 that
        // round-trips.
        for (Network.Command bad : List.of(
                new Network.Command(0, Network.NONE, bob.getId(), 5, 1.01F, 0F),
                new Network.Command(0, Network.NONE, bob.getId(), 5, 0F, Float.NaN),
                new Network.Command(17, Network.NONE, bob.getId(), 5, 0F, 0F))) {
            host.sendCommand(alice, bad);
            // A refused command leaves Bob with no invite and Alice with no action-bar message.
            assertTrue(Hosts.updates(host, bob, "invite").isEmpty(), bad.toString());
            assertTrue(alice.actionBarMessages.isEmpty(), bad.toString());
        }
        // The same request with x and y at 1 and -1 reaches the server and gives Bob exactly one
        // invite.
        Hosts.command(host, alice, 0, bob.getId(), 5, 1F, -1F);
        assertEquals(1, Hosts.updates(host, bob, "invite").size());
    }
}
