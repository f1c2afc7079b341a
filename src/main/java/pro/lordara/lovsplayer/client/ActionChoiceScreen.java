/*
 * Shows a centered panel of action buttons for one target entity, opened from a WheelScreen and
 * returning to it on close. In prank mode it offers a single prank button, enabled only while the
 * local player stands behind the target; otherwise it offers two buttons that request consecutive
 * actions. Each choice sends its request and closes all screens. Every tick the screen closes
 * itself when the target is gone, dead or too far, or when the local player is downed, already in
 * a session or holding an invitation.
 */
package pro.lordara.lovsplayer.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

import pro.lordara.lovsplayer.Network;
import pro.lordara.lovsplayer.PrankRules;

public final class ActionChoiceScreen extends Screen {
    private final WheelScreen parent;
    /**
     * Entity id, looked up in the client level on every tick rather than held as an entity
     * reference.
     */
    private final int target;
    private final boolean pranks;
    /**
     * Panel bounds are computed in init and reused by render, so they follow the window size
     * whenever init runs again.
     */
    private int x, y, w, h;
    /**
     * Stays null unless in prank mode; tick uses that null check to skip the behind test.
     */
    private Button prank;

    public ActionChoiceScreen(WheelScreen parent, int target, boolean pranks) {
        super(InteractionClient.text(pranks ? "prank.title" : "together.title"));
        this.parent = parent;
        this.target = target;
        this.pranks = pranks;
    }

    @Override
    protected void init() {
        // The panel is at most 304 by 174 but keeps an 8-pixel margin on each side in small
        // windows; e.g. a 250-wide window gives w = 234 and x = 8.
        w = Math.min(304, width - 16);
        h = Math.min(174, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        if (pranks) {
            prank = addRenderableWidget(UiArt.button(InteractionClient.text("prank.back_hug"), x + 20, y + 49, w - 40, 24,
                    b -> {
                        // Closing with setScreen(null) instead of onClose means the wheel is not
                        // shown again once a choice is made.
                        InteractionClient.send(16, Network.NONE, target, 0, 0.0F, 0.0F);
                        minecraft.setScreen(null);
                    }));
        } else {
            for (int i = 0; i < 2; i++) {
                // Copied into a per-iteration local so each lambda captures its own value: 5 for
                // the first button, 6 for the second.
                int action = 5 + i;
                addRenderableWidget(UiArt.button(InteractionClient.action(action), x + 20, y + 43 + i * 31, w - 40, 24,
                        b -> {
                            InteractionClient.request(target, action);
                            minecraft.setScreen(null);
                        }));
            }
        }
        addRenderableWidget(UiArt.button(InteractionClient.text("catalog.back"), x + 20, y + h - 35, w - 40, 20,
                b -> onClose()));
    }

    @Override
    public void tick() {
        var p = minecraft.player;
        var other = minecraft.level == null ? null : minecraft.level.getEntity(target);
        // 25.0 is a squared distance, so the screen closes once the players are more than 5 blocks
        // apart.
        if (p == null || other == null || !p.isAlive() || !other.isAlive()
                || p.distanceToSqr(other) > 25.0 || DownedClient.local() != null) {
            minecraft.setScreen(null);
            return;
        }
        // An active local session or a pending invitation also ends the choice, so a second
        // request cannot be started from here.
        if (InteractionClient.local() != null || InteractionClient.invitation != null) {
            minecraft.setScreen(null);
            return;
        }
        if (prank != null) {
            // Re-evaluated every tick because both players can move while the screen is open.
            prank.active = PrankRules.behind(p.position(), other.position(), other.getYRot());
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float tick) {
        UiArt.panel(g, x, y, w, h);
        g.drawCenteredString(font, title, width / 2, y + 17, 0xFFFFD394);
        if (pranks) {
            // Hint lines start below the prank button, which ends at y + 73, and move down 10
            // pixels per wrapped line.
            int last = y + 87;
            for (FormattedCharSequence line : font.split(InteractionClient.text("prank.hint"), w - 40)) {
                g.drawCenteredString(font, line, width / 2, last, 0xFFCBB6D1);
                last += 10;
            }
        }
        super.render(g, mx, my, tick);
    }

    /**
     * Draws nothing, so the world is not dimmed behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float tick) {
    }

    /**
     * Escape and the back button both return to the wheel instead of closing the UI.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
