// Stand-in for Minecraft's ClientPacketListener: only what lovsplayer calls.
package net.minecraft.client.multiplayer;

/** The client's connection to a server; present while logged in (the host sets Minecraft.connection). */
public class ClientPacketListener {
}
