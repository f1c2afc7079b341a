/*
 * Edits a HairSettings value for the local player. init builds the panel geometry from
 * HairViewLayout and adds a toggle, five sliders, a face-side button and a Done/Reset/Cancel
 * footer, and each control replaces value with what the matching setter returns. render draws the
 * rotatable head preview through HairHeadView and a flat skin tile showing the hair axis. A left
 * press on that tile or on the head area starts an axis drag or a head rotation, mouseDragged
 * continues it and mouseReleased ends it. Only Done hands value to the callback, and every way of
 * leaving clears the AppearanceClient preview fields.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import pro.lordara.lovsplayer.HairSettings;
import pro.lordara.lovsplayer.npc.BreastData;

/**
 * Hair settings editor with a rotatable head preview and a flat skin canvas
 * on which the hair axis can be dragged.
 */
public final class HairSettingsScreen extends Screen {

    private final Screen parent;
    private final Consumer<HairSettings> done;
    private final BreastData breast;
    private final int arms;
    /**
     * Working settings, replaced whole by every control; they reach the caller only when Done is
     * pressed.
     */
    private HairSettings value;
    private int x;
    private int y;
    private int w;
    private int h;
    private int controlX;
    private int controlW;
    private int gap;
    /**
     * Recomputed on every init, so a resize moves all panels; x, y, w, h, controlX, controlW and
     * gap are cached from it.
     */
    private HairViewLayout layout;

    private HairHeadView headView;

    /**
     * Reassigned by slider() on each init so canvas drags can move the slider that is currently on
     * screen.
     */
    private HairSlider axisSlider;
    /**
     * Head side from 0 to 3, shown on the canvas and used to turn the preview; init never resets
     * it, so it survives Reset and resizes.
     */
    private int side;
    /**
     * Set only by a left press inside the canvas or head area and cleared on left release or
     * re-init; while either flag is set, the canvas and head tooltips are suppressed.
     */
    private boolean axisDragging;
    private boolean headDragging;

    public HairSettingsScreen(Screen parent, HairSettings value, BreastData breast, int arms,
                              Consumer<HairSettings> done) {
        super(pro.lordara.lovsplayer.client.InteractionClient.text("appearance.hair.title"));
        this.parent = parent;
        this.value = HairSettings.safe(value);
        this.breast = breast;
        this.arms = arms;
        this.done = done;
    }

    @Override
    protected void init() {
        // init runs again on resize and after Reset, so the drag flags are cleared here and the
        // head view is created only once, which keeps its rotation.
        layout = HairViewLayout.of(width, height);
        x = layout.panel().x();
        y = layout.panel().y();
        w = layout.panel().width();
        h = layout.panel().height();
        controlX = layout.controlsX();
        controlW = layout.controlsWidth();
        gap = layout.rowGap();
        headDragging = false;
        axisDragging = false;
        if (headView == null) headView = new HairHeadView();

        // Row 0 of the control column; each slider row sits gap pixels lower, so with gap 25 the
        // damping slider on row 5 is at y + 163.
        addRenderableWidget(UiArt.button(toggle(), controlX, y + 38, controlW, 18, b -> {
            value = value.enabled(!value.enabled());
            b.setMessage(toggle());
        }));
        slider(1, "axis", 0.0D, 8.0D, value.axisY(), 1,
                v -> value = value.axisY((float) v));
        slider(2, "angle", -35.0D, 35.0D, value.angle(), 0,
                v -> value = value.angle((float) v));
        slider(3, "motion", 0.0D, 25.0D, value.motion(), 0,
                v -> value = value.motion((float) v));
        // Bones is an integer: the slider already rounds because digits is 0, and the value is
        // rounded again before the int cast.
        slider(4, "bones", 2.0D, 8.0D, value.bones(), 0,
                v -> value = value.bones((int) Math.round(v)));
        slider(5, "damping", 0.5D, 0.95D, value.damping(), 2,
                v -> value = value.damping((float) v));
        HairViewLayout.Rect face = layout.faceButton();
        addRenderableWidget(UiArt.button(pro.lordara.lovsplayer.client.InteractionClient.text("appearance.hair.side." + side),
                face.x(), face.y(), face.width(), face.height(), b -> {
            // Cycles 0, 1, 2, 3, 0; HairViewLayout maps the same number to a skin column and a
            // yaw.
            side = (side + 1) % 4;
            headView.face(side);
            b.setMessage(pro.lordara.lovsplayer.client.InteractionClient.text("appearance.hair.side." + side));
        }));

        // Three equal buttons with 16px outer margins and 8px gaps: for w = 430, bw = 127 and they
        // start at x+16, x+151 and x+286.
        int bw = (w - 48) / 3;
        int by = layout.footerY();
        addRenderableWidget(UiArt.button(pro.lordara.lovsplayer.client.InteractionClient.text("appearance.hair.done"),
                x + 16, by, bw, 18, b -> {
            done.accept(value);
            onClose();
        }));
        addRenderableWidget(UiArt.button(pro.lordara.lovsplayer.client.InteractionClient.text("appearance.hair.reset"),
                x + 24 + bw, by, bw, 18, b -> {
            // rebuildWidgets reruns init, so the toggle and every slider are recreated from the
            // default values.
            value = HairSettings.DEFAULT;
            rebuildWidgets();
        }));
        addRenderableWidget(UiArt.button(pro.lordara.lovsplayer.client.InteractionClient.text("appearance.cancel"),
                x + 32 + bw * 2, by, bw, 18, b -> onClose()));
    }
    private Component toggle() {
        return pro.lordara.lovsplayer.client.InteractionClient.text(value.enabled()
                ? "appearance.hair.on" : "appearance.hair.off");
    }

    /**
     * Places a slider on the given row, keeps the axis slider for canvas drags, and attaches a
     * hint tooltip whose key is built from the same name.
     */
    private void slider(int row, String key, double low, double high, double initial, int digits,
                        DoubleConsumer change) {
        HairSlider control = addRenderableWidget(new HairSlider(controlX, y + 38 + row * gap,
                controlW, key, low, high, initial, digits, change));
        if (key.equals("axis")) axisSlider = control;
        control.setTooltip(Tooltip.create(pro.lordara.lovsplayer.client.InteractionClient.text("appearance.hair." + key + ".hint")));
    }

    /**
     * Maps its 0–1 position linearly onto low..high; with digits 0 the mapped value is rounded to
     * a whole number, so angle -35..35 at position 0.5 reads 0.
     */
    private static final class HairSlider extends AbstractSliderButton {
        private final String key;
        private final double low;
        private final double high;
        private final int digits;
        private final DoubleConsumer change;

        HairSlider(int x, int y, int w, String key, double low, double high, double current,
                   int digits, DoubleConsumer change) {
            // The starting position is the normalised value, clamped: damping 0.725 in 0.5..0.95
            // gives 0.5, and values outside the range pin to either end.
            super(x, y, w, 18, Component.empty(), Math.clamp((current - low) / (high - low), 0.0D, 1.0D));
            this.key = key;
            this.low = low;
            this.high = high;
            this.digits = digits;
            this.change = change;
            updateMessage();
        }

        private double current() {
            double v = this.low + this.value * (this.high - this.low);
            return this.digits == 0 ? Math.rint(v) : v;
        }

        /**
         * Moves the knob and relabels without calling applyValue, so the change callback does not
         * fire; the canvas drag has already stored the value.
         */
        void current(double value) {
            this.value = Math.clamp((value - this.low) / (this.high - this.low), 0.0D, 1.0D);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Formats with digits decimals in Locale.ROOT, so a decimal point is used whatever the
            // user's locale.
            setMessage(pro.lordara.lovsplayer.client.InteractionClient.text("appearance.hair." + key,
                    String.format(Locale.ROOT, "%." + digits + "f", current())));
        }

        @Override
        protected void applyValue() {
            change.accept(current());
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            UiArt.panel(g, getX(), getY(), getWidth(), getHeight());
            Font font = Minecraft.getInstance().font;
            // Shrinks the label to fit the width minus 24px: a 250px label on a 240px slider is
            // drawn at 216/250 ≈ 0.86 scale. Math.max avoids dividing by zero for an empty label.
            float fit = Math.min(1.0F, (getWidth() - 24.0F) / Math.max(1, font.width(getMessage())));
            g.pose().pushPose();
            g.pose().translate(getX() + getWidth() / 2.0F, getY() + 4, 0.0F);
            g.pose().scale(fit, fit, 1.0F);
            g.drawCenteredString(font, getMessage(), 0, 0,
                    isHoveredOrFocused() ? 0xFFFFDB77 : 0xFFF6D8E5);
            g.pose().popPose();

            // The track runs 12px in from each edge and 5px above the bottom; the filled part and
            // the knob end at the current position.
            int left = getX() + 12;
            int right = getX() + getWidth() - 12;
            int top = getY() + getHeight() - 5;
            int at = left + (int) Math.round(this.value * (right - left));
            g.fill(left, top, right, top + 1, 0xFF644252);
            g.fill(left, top, at, top + 1, 0xFFE9ADAE);
            g.fill(at - 1, top - 1, at + 1, top + 2, 0xFFFFD394);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        UiArt.panel(g, x, y, w, h);
        g.drawCenteredString(font, title, width / 2, y + 12, 0xFFFFD7BD);

        // The preview and canvas need the player's skin and the level time, so both are skipped
        // when there is no player or level.
        if (minecraft.player != null && minecraft.level != null) {
            var skin = minecraft.player.getSkin().texture();
            HairViewLayout.Rect area = layout.head();
            g.fill(area.x(), area.y(), area.right(), area.bottom(), 0x70301A2C);

            headView.render(g, area, skin, value, (double) minecraft.level.getGameTime() + partial);
            canvas(g, skin);
        }
        // Hint text starts below row 5 and stops before any line would come within 35px of the
        // panel bottom, where the footer buttons are.
        int textY = y + 38 + 6 * gap + 2;
        for (var line : font.split(pro.lordara.lovsplayer.client.InteractionClient.text("appearance.hair.hint"), controlW)) {
            if (textY + 9 > y + h - 35) break;
            g.drawString(font, line, controlX, textY, 0xFFCDB3C5);
            textY += 10;
        }
        // Widgets are drawn after the panel and previews so they sit on top, and the tooltips
        // after the widgets.
        super.render(g, mx, my, partial);
        if (!this.axisDragging && !this.headDragging) {
            if (layout.skin().contains(mx, my)) {
                g.renderTooltip(font, pro.lordara.lovsplayer.client.InteractionClient.text("appearance.hair.canvas_hint"), mx, my);
            } else if (layout.head().contains(mx, my)) {
                g.renderTooltip(font, pro.lordara.lovsplayer.client.InteractionClient.text("appearance.hair.rotate_hint"), mx, my);
            }
        }
    }

    /**
     * A checkerboard goes under the skin tile so transparent texels stay visible; the tile is the
     * 8×8 texel area at column textureU(side), row 8 of the 64×64 skin, scaled up to size.
     */
    private void canvas(GuiGraphics g, ResourceLocation skin) {
        HairViewLayout.Rect area = layout.skin();
        int ax = area.x();
        int ay = area.y();
        int size = area.width();
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int x0 = ax + col * size / 8;
                int y0 = ay + row * size / 8;
                int x1 = ax + (col + 1) * size / 8;
                int y1 = ay + (row + 1) * size / 8;
                g.fill(x0, y0, x1, y1, ((row + col) & 1) == 0 ? 0xFF362634 : 0xFF53404D);
            }
        }
        RenderSystem.enableBlend();
        g.blit(skin, ax, ay, size, size, HairViewLayout.textureU(side), 8.0F, 8, 8, 64, 64);
        // Everything from the axis line down is tinted as the hair region, bluer when hair is
        // enabled; then nine grid lines mark each texel border.
        int axis = layout.axisY(value.axisY());
        g.fill(ax, axis, ax + size, ay + size, value.enabled()
                ? 0x3068A0FF : 0x204A4555);
        for (int line = 0; line <= 8; line++) {
            int p = line * size / 8;
            g.fill(ax + p, ay, ax + p + 1, ay + size, 0x45404048);
            g.fill(ax, ay + p, ax + size, ay + p + 1, 0x45404048);
        }
        // bones - 1 strand lines split the hair region into bones equal columns: size 80 with 4
        // bones puts them at 20, 40 and 60.
        for (int strand = 1; strand < value.bones(); strand++) {
            int px = ax + Math.round((float) (strand * size) / value.bones());
            g.fill(px, axis, px + 1, ay + size, 0xB0E9ADAE);
        }
        // Axis handle: a 2px bar extended 3px past each side, with a small grip block beyond each
        // edge.
        g.fill(ax - 3, axis - 1, ax + size + 3, axis + 1, 0xFFFFC43D);
        g.fill(ax - 4, axis - 3, ax - 1, axis + 3, 0xFFFFC43D);
        g.fill(ax + size + 1, axis - 3, ax + size + 4, axis + 3, 0xFFFFC43D);
        g.renderOutline(ax - 1, ay - 1, size + 2, size + 2, 0xFFDBA08C);
    }

    /**
     * Converts the mouse height to texel rows through the layout, stores the result and moves the
     * axis slider to match.
     */
    private void axis(double my) {
        value = value.axisY(layout.axisAt(my));
        axisSlider.current(value.axisY());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The canvas is tested before the head area, and a press sets the axis at once, so a plain
        // click also works.
        if (button == 0 && layout.skin().contains(mx, my)) {
            this.axisDragging = true;
            axis(my);
            return true;
        }
        if (button == 0 && layout.head().contains(mx, my)) {
            this.headDragging = true;
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && this.axisDragging) {
            axis(my);
            return true;
        }
        if (button == 0 && this.headDragging) {
            headView.drag(dx, dy);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // A left release that ends a drag is consumed and not passed on to the widgets.
        boolean held = button == 0 && (this.axisDragging || this.headDragging);
        if (button == 0) {
            this.headDragging = false;
            this.axisDragging = false;
        }
        return held || super.mouseReleased(mx, my, button);
    }

    /**
     * Called from both onClose and removed, so the preview fields are cleared whichever way the
     * screen is left.
     */
    private void clearPreview() {
        AppearanceClient.preview = null;
        AppearanceClient.previewArms = null;
        AppearanceClient.previewHair = null;
    }

    @Override
    public void removed() {
        clearPreview();
        super.removed();
    }

    @Override
    public void onClose() {
        clearPreview();
        minecraft.setScreen(parent);
    }

    @Override
    public void tick() {
        // Closes the editor entirely once the player or level is gone.
        if (minecraft.player == null || minecraft.level == null) minecraft.setScreen(null);
    }

    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float partial) {
        // Keep the world visible behind the editor.
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
