// Stand-in for Minecraft's ServerGamePacketListenerImpl (a player's connection): only what lovsplayer calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private boolean connected = true;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /** Moves the player to the position and rotation (as the client would be told to). */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.absMoveTo(x, y, z, yRot, xRot);
    }

    public boolean isAcceptingMessages() { return connected && !player.hasDisconnected(); }
}
