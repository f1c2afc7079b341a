// Stand-in for Minecraft's Window: only what lovsplayer calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The game window: its size, GUI scale and the held keys and mouse buttons (set by the host). */
public class Window {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Window> WINDOWS = new ConcurrentHashMap<>();

    private final long handle = NEXT.getAndIncrement();
    public int width = 854, height = 480;
    public double guiScale = 2;
    private final Set<Integer> keys = new HashSet<>();
    private final Set<Integer> mouseButtons = new HashSet<>();

    /**
     * The handle is a counter registered in a static map, not a GLFW window pointer as in the
     * game.
     */
    public Window() {
        WINDOWS.put(handle, this);
    }

    public static Window byHandle(long handle) {
        return WINDOWS.get(handle);
    }

    public long getWindow() { return handle; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    public void setKey(int key, boolean down) { if (down) keys.add(key); else keys.remove(key); }
    public boolean isKeyDown(int key) { return keys.contains(key); }
    public void setMouseButton(int button, boolean down) { if (down) mouseButtons.add(button); else mouseButtons.remove(button); }
    public boolean isMouseButtonDown(int button) { return mouseButtons.contains(button); }
}
