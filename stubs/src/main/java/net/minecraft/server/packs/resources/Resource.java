// Stand-in for Minecraft's Resource (a stream of one pack entry): only what lovsplayer calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public abstract class Resource {
    public abstract InputStream open() throws IOException;
}
