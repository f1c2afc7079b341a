// Stand-in for Minecraft's Util: only what lovsplayer calls.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Util {
    /** The stand-in's platform: records what it was asked to open instead of launching a program. */
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() { return PLATFORM; }

    public static final class OS {
        public final List<String> opened = new ArrayList<>();

        public void openFile(File file) { opened.add(file.getPath()); }
        public void openUri(String uri) { opened.add(uri); }
    }
}
