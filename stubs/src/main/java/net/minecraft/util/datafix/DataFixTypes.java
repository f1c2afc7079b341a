// Stand-in for Minecraft's DataFixTypes: only the type SavedData.Factory names (lovsplayer passes null).
package net.minecraft.util.datafix;

public enum DataFixTypes {}
