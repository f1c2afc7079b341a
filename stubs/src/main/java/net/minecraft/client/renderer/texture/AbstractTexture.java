// Stand-in for Minecraft's AbstractTexture: only what lovsplayer calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {}
}
