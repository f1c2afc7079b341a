/*
 * Lets the local player toggle the breast preset, cycle arm style and open hair settings, with a
 * live model preview, then save or cancel. Working values are copied from AppearanceClient once
 * and kept through later inits, such as a resize or a return from the hair screen. Around each
 * preview render the values are set as AppearanceClient previews and then cleared in a finally
 * block; removed and onClose clear them too, so other draws show the cached values.
 */
package pro.lordara.lovsplayer.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pro.lordara.lovsplayer.Appearance;
import pro.lordara.lovsplayer.HairSettings;

public final class AppearanceScreen extends Screen {
    private final Screen parent;
    /**
     * Stops a repeat init from overwriting edits with the cached values.
     */
    private boolean initialized;
    private boolean breastEnabled;
    private int arms;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int controlX;
    private int controlWidth;
    private HairSettings hair = HairSettings.DEFAULT;

    public AppearanceScreen(Screen parent) {
        super(InteractionClient.text("appearance"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Without a player there is nothing to edit or preview, so the screen closes.
        if (minecraft.player == null) {
            onClose();
            return;
        }
        if (!initialized) {
            breastEnabled = AppearanceClient.get(minecraft.player.getUUID()).enabled;
            arms = AppearanceClient.arms(minecraft.player.getUUID());
            hair = AppearanceClient.hair(minecraft.player.getUUID());
            initialized = true;
        }
        panelWidth = Math.min(300, width - 12);
        panelHeight = Math.min(200, height - 12);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // Controls sit right of the 100 px preview area, centered in the space that is left;
        // panelWidth 300 gives controlWidth 166 and controlX = left+110.
        controlWidth = Math.min(166, panelWidth - 114);
        controlX = left + 100 + (panelWidth - 114 - controlWidth) / 2;
        addRenderableWidget(UiArt.button(presetLabel(), controlX, top + 42, controlWidth, 18, b -> {
            // The button label is updated in place, with no rebuild.
            breastEnabled = !breastEnabled;
            b.setMessage(presetLabel());
        }));
        addRenderableWidget(UiArt.button(InteractionClient.text("appearance.arms." + arms),
                controlX, top + 72, controlWidth, 18, b -> {
            // Cycles 0, 1, 2, then back to 0.
            arms = (arms + 1) % 3;
            b.setMessage(InteractionClient.text("appearance.arms." + arms));
        }));
        addRenderableWidget(UiArt.button(InteractionClient.text("appearance.hair.settings"),
                controlX, top + 98, controlWidth, 18,
                b -> minecraft.setScreen(new HairSettingsScreen(this, hair,
                        Appearance.selected(breastEnabled), arms, value -> hair = value))));
        // Two buttons up to 100 px wide with a 12 px gap, centered; panelWidth 300 gives w = 100
        // and startX = left+44.
        int w = Math.min(100, (panelWidth - 36) / 2);
        int startX = left + (panelWidth - (2 * w + 12)) / 2;
        addRenderableWidget(UiArt.button(InteractionClient.text("appearance.save"), startX,
                top + panelHeight - 28, w, 18, b -> {
            AppearanceClient.save(Appearance.selected(breastEnabled), arms, hair);
            onClose();
        }));
        addRenderableWidget(UiArt.button(InteractionClient.text("appearance.cancel"), startX + w + 12,
                top + panelHeight - 28, w, 18, b -> onClose()));
    }

    private Component presetLabel() {
        return InteractionClient.text(breastEnabled ? "appearance.preset_on" : "appearance.preset_off");
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        UiArt.panel(g, left, top, panelWidth, panelHeight);
        g.drawCenteredString(font, title, width / 2, top + 12, 0xFFFFD7BD);
        if (minecraft.player != null) {
            // Previews are set only for this entity draw, and finally clears them even if
            // rendering throws.
            AppearanceClient.preview = Appearance.selected(breastEnabled);
            AppearanceClient.previewArms = arms;
            AppearanceClient.previewHair = hair;
            try {
                InventoryScreen.renderEntityInInventoryFollowsMouse(g,
                        left + 12, top + 28, left + 90, top + panelHeight - 40,
                        32, 0.0625F, mx, my, minecraft.player);
            } finally {
                AppearanceClient.preview = null;
                AppearanceClient.previewArms = null;
                AppearanceClient.previewHair = null;
            }
        }
        // The hint is wrapped to the control width in 10 px lines below the buttons.
        int y = top + 125;
        for (FormattedCharSequence line
                : font.split(InteractionClient.text("appearance.preset_hint"), controlWidth)) {
            g.drawString(font, line, controlX, y, 0xFFCDB3C5);
            y += 10;
        }
        super.render(g, mx, my, partial);
    }

    @Override
    public void removed() {
        // Runs when another screen replaces this one, e.g. the hair screen, so previews never
        // outlive a draw.
        AppearanceClient.preview = null;
        AppearanceClient.previewArms = null;
        AppearanceClient.previewHair = null;
        super.removed();
    }

    @Override
    public void onClose() {
        AppearanceClient.preview = null;
        AppearanceClient.previewArms = null;
        AppearanceClient.previewHair = null;
        // A WheelScreen parent is closed as well; any other parent is shown again.
        if (parent instanceof WheelScreen) parent.onClose();
        else minecraft.setScreen(parent);
    }

    @Override
    public void tick() {
        // Closes when leaving the world.
        if (minecraft.player == null || minecraft.level == null) minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    /**
     * Left empty so the world stays visible behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
    }
}
