// Stand-in for LWJGL's GLFW (the window's input device): only what lovsplayer calls.
package org.lwjgl.glfw;

import com.mojang.blaze3d.platform.Window;

/** Answers the mouse-button query from the stand-in window's state. */
public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;

    private GLFW() {
    }

    public static int glfwGetMouseButton(long window, int button) {
        Window w = Window.byHandle(window);
        return w != null && w.isMouseButtonDown(button) ? GLFW_PRESS : GLFW_RELEASE;
    }
}
