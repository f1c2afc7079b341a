// Stand-in for Minecraft's Screen: only what lovsplayer calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A full-window GUI: its widgets get render and mouse input; Escape closes it. */
public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by Minecraft.setScreen (and on resize): sets the size and builds the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        widgets.clear();
    }

    /** The widgets in order, for the host and tests to find and press. */
    public List<AbstractWidget> children() {
        return List.copyOf(widgets);
    }

    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        for (AbstractWidget w : List.copyOf(widgets)) w.render(g, mx, my, partial);
    }

    /**
     * Draws nothing in this stub, unlike Minecraft's Screen, which draws a background behind the
     * widgets.
     */
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(mx, my, button)) {
                if (button == 0) dragging = w;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        AbstractWidget w = dragging;
        dragging = null;
        return w != null && w.mouseReleased(mx, my, button);
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return dragging != null && button == 0 && dragging.mouseDragged(mx, my, button, dx, dy);
    }

    /**
     * Always false here, unlike Minecraft's Screen, which passes the scroll to the child under the
     * cursor.
     */
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        return false;
    }

    /** Escape (256) closes the screen when shouldCloseOnEsc allows it. */
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Only Escape is handled; Minecraft's Screen also sends keys to the focused widget and
        // moves focus with Tab.
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void removed() {
    }
}
