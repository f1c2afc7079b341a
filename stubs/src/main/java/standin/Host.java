// Host stand-in: the loader and server side of NeoForge for lovsplayer (buses, mod loading, lifecycle, players, ticks, packets).
package standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Start: {@code Host.load(dist, runDir)} (or with the mod class) loads the mod; then {@link #startServer(boolean)};
 * players join with {@link #logIn}; {@link #tick()} ticks the server; {@link #stopServer()} ends it. Starting a server again
 * (on this host, or on a new one in the same run folder) is a restart: it reads the saved data the last stop wrote.
 */
public final class Host {
    private static Host current;
    /** The client host's hook for payloads sent to the local player of an integrated server. */
    public static volatile ClientLink client;

    public final Dist dist;
    public final Path runDir;
    public final IEventBus modBus;
    public final IEventBus gameBus;
    public final Class<?> modClass;
    public final String modId;
    public final Map<ResourceLocation, PayloadRegistrar.Registration<?>> toServer = new LinkedHashMap<>();
    public final Map<ResourceLocation, PayloadRegistrar.Registration<?>> toClient = new LinkedHashMap<>();
    public final List<String> payloadVersions = new ArrayList<>();
    public MinecraftServer server;
    /** The integrated server's player who has the client; null on a dedicated server. */
    public ServerPlayer localPlayer;
    private final Map<UUID, List<CustomPacketPayload>> received = new HashMap<>();
    /** Each run folder's save (kept in memory, the stand-in writes no NBT files): the overworld's saved data, written at stop. */
    private static final Map<Path, CompoundTag> LEVEL_SAVES = new HashMap<>();
    /** Each run folder's player data by UUID, written at logout and read at the next login. */
    private static final Map<Path, Map<UUID, CompoundTag>> PLAYER_SAVES = new HashMap<>();

    private Host(Dist dist, Path runDir, Class<?> modClass) {
        this.dist = dist;
        this.runDir = runDir;
        this.modClass = modClass;
        this.modId = modClass.getAnnotation(Mod.class).value();
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(runDir);
        modBus = BusBuilder.builder().build();
        gameBus = BusBuilder.builder().build();
        NeoForge.EVENT_BUS = gameBus;
        current = this;
        construct();
        for (Class<?> type : ModScan.annotated(ModScan.codeSource(modClass), EventBusSubscriber.class, modClass.getClassLoader())) {
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            if (!sub.modid().isEmpty() && !sub.modid().equals(modId)) continue;
            if (!Arrays.asList(sub.value()).contains(dist)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(type);
        }
        RegisterPayloadHandlersEvent payloads = modBus.post(new RegisterPayloadHandlersEvent());
        for (PayloadRegistrar registrar : payloads.registrars) {
            payloadVersions.add(registrar.version);
            toServer.putAll(registrar.toServer);
            toClient.putAll(registrar.toClient);
        }
    }

    /** Loads the @Mod class found on the class path. */
    public static Host load(Dist dist, Path runDir) {
        return load(dist, runDir, ModScan.findMod(Thread.currentThread().getContextClassLoader()));
    }

    /** Sets the dist and run folder, builds the buses, constructs the mod, registers its subscribers and payloads. */
    public static Host load(Dist dist, Path runDir, Class<?> modClass) {
        return new Host(dist, runDir, modClass);
    }

    public static Host current() {
        if (current == null) throw new IllegalStateException("No host loaded");
        return current;
    }

    private Object construct() {
        try {
            Constructor<?> ctor = modClass.getConstructors()[0];
            Object[] args = new Object[ctor.getParameterCount()];
            Class<?>[] types = ctor.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (types[i] == IEventBus.class) args[i] = modBus;
                else if (types[i] == Dist.class) args[i] = dist;
                else throw new IllegalStateException("Unsupported mod constructor parameter " + types[i]);
            }
            return ctor.newInstance(args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause() instanceof RuntimeException r ? r : new IllegalStateException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public <T extends Event> T post(T event) {
        return gameBus.post(event);
    }

    // ---- server lifecycle ----

    /** Creates a dedicated server (or, on a client, an integrated one without an owner) with the run folder's saved data, and posts about-to-start and started. */
    public MinecraftServer startServer() {
        return startServer(null);
    }

    /** On a client: an integrated server owned by the profile (the local player's); then about-to-start and started. */
    public MinecraftServer startServer(GameProfile owner) {
        server = new MinecraftServer(dist.isDedicatedServer());
        if (owner != null) server.setSingleplayerProfile(owner);
        if (LEVEL_SAVES.containsKey(runDir)) server.overworld().getDataStorage().load(LEVEL_SAVES.get(runDir));
        post(new ServerAboutToStartEvent(server));
        post(new ServerStartedEvent(server));
        return server;
    }

    /** Posts stopping, logs every player out, saves the overworld's saved data for the next start in this run folder, posts stopped. */
    public void stopServer() {
        post(new ServerStoppingEvent(server));
        for (ServerPlayer player : List.copyOf(players())) logOut(player);
        LEVEL_SAVES.put(runDir, server.overworld().getDataStorage().save(new CompoundTag()));
        post(new ServerStoppedEvent(server));
        server.halt(false);
    }

    public List<ServerPlayer> players() {
        return server == null ? List.of() : server.getPlayerList().getPlayers();
    }

    // ---- players ----

    /** A new player (offline-mode UUID from the name) in the overworld, not yet logged in. */
    public ServerPlayer newPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
    }

    /** Logs in a new remote player with this name. */
    public ServerPlayer logIn(String name) {
        return logIn(newPlayer(name));
    }

    /** Reads the player's data saved at its last logout, puts it on the server's list and posts PlayerLoggedInEvent; the players in its level then track each other. */
    public ServerPlayer logIn(ServerPlayer player) {
        received.computeIfAbsent(player.getUUID(), id -> new ArrayList<>());
        CompoundTag saved = PLAYER_SAVES.getOrDefault(runDir, Map.of()).get(player.getUUID());
        if (saved != null) player.load(saved);
        server.getPlayerList().placeNewPlayer(player);
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        for (ServerPlayer other : List.copyOf(players())) {
            if (other == player || other.level() != player.level()) continue;
            startTracking(player, other);
            startTracking(other, player);
        }
        return player;
    }

    /** Logs in the integrated server's local player (the one with the client). */
    public ServerPlayer logInLocal(ServerPlayer player) {
        localPlayer = player;
        return logIn(player);
    }

    /** Posts PlayerLoggedOutEvent, then takes the player off the server's list and saves its data for its next login. */
    public void logOut(ServerPlayer player) {
        post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        PLAYER_SAVES.computeIfAbsent(runDir, dir -> new HashMap<>()).put(player.getUUID(), player.saveWithoutId(new CompoundTag()));
        if (player == localPlayer) localPlayer = null;
    }

    /** The players tracking the entity: under the host every other player in the entity's level (as logIn's StartTracking). */
    public List<ServerPlayer> trackers(Entity entity) {
        return players().stream().filter(p -> p != entity && p.level() == entity.level()).toList();
    }

    public void startTracking(ServerPlayer viewer, Entity target) {
        post(new PlayerEvent.StartTracking(viewer, target));
    }

    /** Respawn after death: a new player object with the same profile replaces the old one (Clone, then PlayerRespawnEvent). */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.getGameProfile());
        post(new PlayerEvent.Clone(fresh, old, true));
        List<ServerPlayer> list = server.getPlayerList().getPlayers();
        list.set(list.indexOf(old), fresh);
        old.remove(Entity.RemovalReason.DISCARDED);
        if (old == localPlayer) localPlayer = fresh;
        post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }

    /** A right click on a block, as the game posts it before using the block; the caller reads the cancellation. */
    public PlayerInteractEvent.RightClickBlock rightClickBlock(ServerPlayer player, BlockPos pos) {
        return post(new PlayerInteractEvent.RightClickBlock(player, pos));
    }

    // ---- ticking ----

    /** One server tick: Pre, the server's tick (counter, levels, players), Post. */
    public void tick() {
        post(new ServerTickEvent.Pre(server));
        server.tickServer();
        post(new ServerTickEvent.Post(server));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    // ---- packets ----

    /** Every payload sent to the player since it joined, in order (remote and local players). */
    public List<CustomPacketPayload> received(ServerPlayer player) {
        return received.computeIfAbsent(player.getUUID(), id -> new ArrayList<>());
    }

    public <T extends CustomPacketPayload> List<T> received(ServerPlayer player, Class<T> type) {
        return received(player).stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** PacketDistributor.sendToPlayer: through the codec; to the client handler for the local player, kept for every player. */
    public void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = registration(toClient, payload, "client");
        CustomPacketPayload decoded = carry(reg, payload);
        received(player).add(decoded);
        ClientLink link = client;
        if (player == localPlayer && link != null) handle(reg, decoded, context(link.player(), link::execute));
    }

    /** PacketDistributor.sendToServer: the client's payload reaches the server handler as the local player's. */
    public void fromClient(CustomPacketPayload payload) {
        if (localPlayer == null) throw new IllegalStateException("No local player to send from");
        sendCommand(localPlayer, payload);
    }

    /** A remote player's payload: through the codec to the server handler with that player as the context player. */
    public void sendCommand(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = registration(toServer, payload, "server");
        handle(reg, carry(reg, payload), context(player, Runnable::run));
    }

    private static PayloadRegistrar.Registration<?> registration(Map<ResourceLocation, PayloadRegistrar.Registration<?>> map,
            CustomPacketPayload payload, String side) {
        PayloadRegistrar.Registration<?> reg = map.get(payload.type().id());
        if (reg == null) throw new IllegalStateException("No " + side + "-bound payload registered as " + payload.type().id());
        return reg;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T carry(PayloadRegistrar.Registration<T> reg, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        reg.codec().encode(buf, (T) payload);
        T decoded = reg.codec().decode(buf);
        if (buf.readableBytes() != 0)
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(PayloadRegistrar.Registration<T> reg, CustomPacketPayload payload,
            IPayloadContext context) {
        reg.handler().handle((T) payload, context);
    }

    private static IPayloadContext context(Player player, java.util.function.Consumer<Runnable> executor) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                executor.accept(task);
                return CompletableFuture.completedFuture(null);
            }
        };
    }
}
