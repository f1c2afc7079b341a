// Stand-in for NeoForge's PacketDistributor: only what lovsplayer calls; the host (standin.Host) carries the packets.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import standin.Host;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Host host = Host.current();
        host.toPlayer(player, payload);
        for (CustomPacketPayload p : payloads) host.toPlayer(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Host host = Host.current();
        for (ServerPlayer player : host.players()) sendToPlayer(player, payload, payloads);
    }

    /** To the players tracking the entity (under the host: the other players in its level) and, if a player, to itself. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Host host = Host.current();
        for (ServerPlayer player : host.trackers(entity)) sendToPlayer(player, payload, payloads);
        if (entity instanceof ServerPlayer self) sendToPlayer(self, payload, payloads);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Host host = Host.current();
        host.fromClient(payload);
        for (CustomPacketPayload p : payloads) host.fromClient(p);
    }
}
