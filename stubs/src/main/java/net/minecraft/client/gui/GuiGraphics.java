// Stand-in for Minecraft's GuiGraphics: only what lovsplayer calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * A GUI frame's drawing target. It keeps every text it is asked to draw (texts), so a run can print
 * what a screen shows; fills and blits only count, and colour is plain state.
 */
public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {
    }

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    public final List<Text> texts = new ArrayList<>();
    public final List<ResourceLocation> blits = new ArrayList<>();
    public int fills;
    public final float[] color = {1F, 1F, 1F, 1F};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    /**
     * Only the buffer source's batches are ended here, and in this stub those buffers receive no
     * text or fills.
     */
    public void flush() {
        bufferSource.endBatch();
    }

    public void setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    /**
     * Both scissor calls are empty in this stub, so nothing is clipped; the real GuiGraphics
     * limits later drawing to the pushed rectangle.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {}
    public void disableScissor() {}

    /**
     * Fills draw nothing here and only raise the count; the outline adds four because it is four
     * fills.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) { fills++; }
    public void renderOutline(int x, int y, int width, int height, int color) { fills += 4; }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blits.add(texture);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        texts.add(new Text(text, x, y, color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, Font.string(text), x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.string(text), x, y, color);
    }

    /**
     * The tooltip's text is kept at the cursor with colour -1; no box is drawn.
     */
    public void renderTooltip(Font font, Component text, int x, int y) {
        texts.add(new Text(text.getString(), x, y, -1));
    }

    /** What was drawn, one text per line in drawing order. */
    public List<String> lines() {
        return texts.stream().map(Text::text).toList();
    }
}
