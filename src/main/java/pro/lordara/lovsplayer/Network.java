/*
 * Defines the custom packets exchanged between client and server and registers a handler for each
 * on one registrar. Server-bound packets are sleep offers, appearance JSON and interaction
 * commands. Each is moved onto the main thread with enqueueWork and passed to InteractionServer or
 * AppearanceServer only when the sender is a ServerPlayer. Client-bound catalogue chunks and
 * interaction updates go to AnimationLibrary or InteractionClient on the main thread. Every codec
 * writes and reads its fields in one fixed order, and string and byte lengths are capped on both
 * sides.
 */
package pro.lordara.lovsplayer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import pro.lordara.lovsplayer.client.AnimationLibrary;
import pro.lordara.lovsplayer.client.InteractionClient;

/** All network payloads and their handler registration. */
public final class Network {
    /**
     * Operation codes carried in Command.op. valid() accepts only REQUEST through PRANK, so a new
     * code placed after PRANK also needs the upper bound there moved.
     */
    public static final int REQUEST = 0;
    public static final int ACCEPT = 1;
    public static final int DECLINE = 2;
    public static final int STOP = 3;
    public static final int TOUCH = 4;
    public static final int MODE = 5;
    public static final int PET = 6;
    public static final int JOIN = 7;
    public static final int CATALOG = 8;
    public static final int REPEAT = 9;
    public static final int DOWNED = 10;
    public static final int HELP_FAVORITE = 11;
    public static final int SLEEP_INPUT = 12;
    public static final int RELATION = 13;
    public static final int AFFECTION = 14;
    public static final int SLEEP_STYLE = 15;
    public static final int PRANK = 16;
    public static final UUID NONE = new UUID(0L, 0L);

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("14");
        // Deferring with enqueueWork makes InteractionServer run on the main server thread instead
        // of the network thread. A sender that is not a ServerPlayer is ignored.
        registrar.playToServer(SleepOffer.TYPE, SleepOffer.CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer player) InteractionServer.offerSleep(player, p.target(), p.bed());
        }));
        registrar.playToClient(CatalogData.TYPE, CatalogData.CODEC, (p, c) -> {
            // The physical-side check means the client class AnimationLibrary is reached only on a
            // physical client; anywhere else the packet is dropped.
            if (FMLEnvironment.dist.isClient()) c.enqueueWork(() -> AnimationLibrary.receive(p));
        });
        registrar.playToServer(AppearanceChange.TYPE, AppearanceChange.CODEC,
            (p, c) -> c.enqueueWork(() -> {
                if (c.player() instanceof ServerPlayer player) AppearanceServer.set(player, p.json());
            }));
        registrar.playToServer(Command.TYPE, Command.CODEC, (p, c) -> c.enqueueWork(() -> {
            // Commands failing valid() are dropped here, so InteractionServer.command only sees an
            // op in range and finite x and y within -1 to 1.
            if (p.valid() && c.player() instanceof ServerPlayer player) InteractionServer.command(player, p);
        }));
        registrar.playToClient(Update.TYPE, Update.CODEC, (p, c) -> {
            if (FMLEnvironment.dist.isClient()) c.enqueueWork(() -> InteractionClient.receive(p));
        });
    }

    private Network() {
    }

    public record SleepOffer(int target, BlockPos bed) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SleepOffer> TYPE =
            new CustomPacketPayload.Type<>(LovsPlayer.id("sleep_offer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SleepOffer> CODEC =
            StreamCodec.of((b, p) -> {
                // The decoder reads a var-int and then a block position, mirroring this write
                // order. Changing one side alone would misalign every later field.
                b.writeVarInt(p.target());
                b.writeBlockPos(p.bed());
            }, b -> new SleepOffer(b.readVarInt(), b.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record AppearanceChange(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AppearanceChange> TYPE =
            new CustomPacketPayload.Type<>(LovsPlayer.id("appearance_change"));
        /**
         * Both sides cap the JSON at 4096 characters, so a longer appearance string fails while it
         * is being encoded or decoded.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AppearanceChange> CODEC =
            StreamCodec.of((b, p) -> b.writeUtf(p.json, 4096),
                b -> new AppearanceChange(b.readUtf(4096)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CatalogData(int generation, int action, byte[] json)
        implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CatalogData> TYPE =
            new CustomPacketPayload.Type<>(LovsPlayer.id("catalog_data"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CatalogData> CODEC =
            StreamCodec.of((b, p) -> {
                // The encoder throws rather than send more than 524288 bytes. This matches the
                // decoder's readByteArray limit, so any chunk the sender accepts is one the
                // receiver can read.
                if (p.json.length > 524288)
                    throw new IllegalArgumentException("Catalogue packet too large");
                b.writeVarInt(p.generation);
                b.writeVarInt(p.action);
                b.writeByteArray(p.json);
            }, b -> new CatalogData(b.readVarInt(), b.readVarInt(),
                b.readByteArray(524288)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Command(int op, UUID token, int target, int value, float x, float y)
        implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Command> TYPE =
            new CustomPacketPayload.Type<>(LovsPlayer.id("command"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Command> CODEC =
            StreamCodec.of((b, p) -> {
                // Fields go out as op, token, target, value, x, y: var-ints except the UUID token,
                // then two floats. The decoder below reads them in the same order.
                b.writeVarInt(p.op);
                b.writeUUID(p.token);
                b.writeVarInt(p.target);
                b.writeVarInt(p.value);
                b.writeFloat(p.x);
                b.writeFloat(p.y);
            }, b -> new Command(b.readVarInt(), b.readUUID(), b.readVarInt(), b.readVarInt(),
                b.readFloat(), b.readFloat()));

        public boolean valid() {
            // Example: op 16 with x 0.5 and y -1.0 passes. Op 17, a NaN coordinate, or x of 1.01
            // fails.
            return op >= REQUEST && op <= PRANK
                && Float.isFinite(x) && Float.isFinite(y)
                && Math.abs(x) <= 1.0F && Math.abs(y) <= 1.0F;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Update(String kind, String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Update> TYPE =
            new CustomPacketPayload.Type<>(LovsPlayer.id("update"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Update> CODEC =
            StreamCodec.of((b, p) -> {
                // kind is limited to 16 characters and json to 30000, and the decoder uses the
                // same limits.
                b.writeUtf(p.kind, 16);
                b.writeUtf(p.json, 30000);
            }, b -> new Update(b.readUtf(16), b.readUtf(30000)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
