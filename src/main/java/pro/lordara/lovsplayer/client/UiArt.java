/*
 * Draws GUI art through GuiGraphics.blit. Panels taller than 40 use a nine-slice texture, and
 * shorter panels and all buttons use a three-slice bar texture. UiSlices computes the rectangles,
 * and the lambdas here supply each texture and its full size. It also picks one of four hand icons
 * and builds buttons that draw their own background and centered label.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import pro.lordara.lovsplayer.LovsPlayer;

public final class UiArt {
    private static final ResourceLocation FRAME = LovsPlayer.id("textures/gui/touch_action_frame.png");
    private static final ResourceLocation PANEL = LovsPlayer.id("textures/gui/animation_list.png");

    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Heights up to 40 become bars, so 20-high header panels render with the bar texture.
        if (h <= 40) {
            bar(g, x, y, w, h);
            return;
        }
        // Blend is enabled so the textures' alpha is honoured.
        RenderSystem.enableBlend();
        UiSlices.panel(x, y, w, h, (dx, dy, dw, dh, u, v, sw, sh) -> g.blit(
                PANEL, dx, dy, dw, dh, u, v, sw, sh, UiSlices.PANEL_WIDTH, UiSlices.PANEL_HEIGHT));
    }

    private static void bar(GuiGraphics g, int x, int y, int w, int h) {
        RenderSystem.enableBlend();
        UiSlices.bar(x, y, w, h, (dx, dy, dw, dh, u, v, sw, sh) -> g.blit(
                FRAME, dx, dy, dw, dh, u, v, sw, sh, UiSlices.BAR_WIDTH, UiSlices.BAR_HEIGHT));
    }

    public static void hand(GuiGraphics g, int x, int y, boolean held, boolean pull, int zone) {
        RenderSystem.enableBlend();
        // The hand sheet is 1254 square, split into a 2x2 grid of 627 cells; index 0 is top-left,
        // 1 top-right, 2 bottom-left, 3 bottom-right.
        int cell = 627;
        // Not held gives 0; zone 7, or zone 0 or 12 without pull, gives 1; zone 0 or 12 with pull
        // gives 3; any other held zone gives 2.
        int index = !held ? 0
                : zone == 7 || (zone == 0 || zone == 12) && !pull ? 1
                        : zone == 0 || zone == 12 ? 3 : 2;
        // The chosen cell is drawn as a 14x14 icon centered on (x, y).
        g.blit(LovsPlayer.id("textures/gui/touch_hands.png"), x - 7, y - 7, 14, 14,
                index % 2 * cell, index / 2 * cell, cell, cell, 1254, 1254);
    }

    public static Button button(Component label, int x, int y, int width, int height, Button.OnPress press) {
        return new Button(x, y, width, height, label, press, s -> s.get()) {
            protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                UiArt.bar(g, getX(), getY(), getWidth(), getHeight());
                // The label is centered assuming 8-pixel glyphs; ARGB colors are dim and
                // translucent when inactive, gold when hovered or focused, and pale otherwise.
                g.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
                        getY() + (getHeight() - 8) / 2, !active ? 0x997A6679
                                : isHoveredOrFocused() ? 0xFFFFDB77 : 0xFFF6D8E5);
            }
        };
    }

    private UiArt() {
    }
}
