// Stand-in for Minecraft's AbstractSliderButton: only what lovsplayer calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget holding a value in 0..1 that a click or drag sets from the cursor's x. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mx, double my) {
        setValueFromMouse(mx);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        setValueFromMouse(mx);
        return true;
    }

    private void setValueFromMouse(double mx) {
        double old = value;
        value = Math.clamp((mx - (getX() + 4)) / (double) (width - 8), 0.0D, 1.0D);
        if (old != value) applyValue();
        updateMessage();
    }
}
