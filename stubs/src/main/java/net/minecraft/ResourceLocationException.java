// Stand-in for Minecraft's ResourceLocationException: only what lovsplayer calls.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
