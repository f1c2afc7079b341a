// Stand-in for Minecraft's Util: only what lovsplayer calls.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() { return PLATFORM; }

    /** The stand-in's platform: it records the paths it is asked to open instead of launching a program. */
    public static final class OS {
        public final List<String> opened = new ArrayList<>();

        public void openFile(File file) { opened.add(file.getPath()); }
    }
}
