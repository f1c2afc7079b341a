/*
 * A modal screen for the current invitation. It shows the other player, the action and a countdown
 * to expiry, with accept and decline buttons for incoming invitations and a cancel button for
 * outgoing ones. It reads InteractionClient.invitation on every frame and tick and closes itself
 * once that becomes null. Closing it any other way counts as a decline or a cancel. It does not
 * pause the game, and it replaces the default background with its own translucent fill.
 */
package pro.lordara.lovsplayer.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class InvitationScreen extends Screen {
    public InvitationScreen() { super(InteractionClient.text("invitation")); }

    @Override
    protected void init() {
        var invite = InteractionClient.invitation;
        // If the screen opens with no invitation it closes at once, and onClose then sends nothing
        // because invite is null.
        if (invite == null) { onClose(); return; }
        int cy = height / 2;
        if (invite.incoming()) {
            // The buttons clear the screen directly rather than calling onClose, which would send
            // a second answer or stop.
            addRenderableWidget(UiArt.button(InteractionClient.text("accept"), width / 2 - 120, cy + 34, 114, 22, b -> { InteractionClient.answer(true); minecraft.setScreen(null); }));
            addRenderableWidget(UiArt.button(InteractionClient.text("decline"), width / 2 + 6, cy + 34, 114, 22, b -> { InteractionClient.answer(false); minecraft.setScreen(null); }));
        } else {
            addRenderableWidget(UiArt.button(InteractionClient.text("cancel"), width / 2 - 60, cy + 34, 120, 22, b -> { InteractionClient.stop(); minecraft.setScreen(null); }));
        }
    }

    @Override
    public void render(GuiGraphics g, int x, int y, float dt) {
        var invite = InteractionClient.invitation;
        if (invite == null) return;
        g.fill(0, 0, width, height, -2062480358);
        int cx = width / 2, cy = height / 2;
        int w = Math.min(310, width - 12);
        UiArt.panel(g, cx - w / 2, cy - 65, w, 135);
        g.drawCenteredString(font, invite.incoming() ? invite.fromName() : invite.toName(), cx, cy - 30, -10856);
        var action = InteractionClient.action(invite.invite().action());
        float fit = Math.min(1F, (float) (w - 32) / Math.max(1, font.width(action)));
        g.pose().pushPose();
        g.pose().translate(cx, cy - 15, 0F);
        g.pose().scale(fit, fit, 1F);
        g.drawCenteredString(font, action, 0, 0, -6417);
        g.pose().popPose();
        g.drawCenteredString(font, InteractionClient.text(invite.incoming() ? "confirm_text" : "waiting_text"), cx, cy + 1, -3360049);
        // Rounds the remaining ticks up to whole seconds by adding 19 before dividing by 20, so 21
        // ticks show 2 and 20 show 1. The result is clamped to 0 once the invitation has expired.
        long seconds = Math.max(0L, (invite.invite().expires() - minecraft.level.getGameTime() + 19L) / 20L);
        g.drawCenteredString(font, InteractionClient.text("expires", seconds), cx, cy + 16, -5465930);
        super.render(g, x, y, dt);
    }

    @Override
    public void onClose() {
        var invite = InteractionClient.invitation;
        // Leaving the screen without a button, for example with Escape, declines an incoming
        // invitation and stops an outgoing one.
        if (invite != null) { if (invite.incoming()) InteractionClient.answer(false); else InteractionClient.stop(); }
        super.onClose();
    }

    @Override
    public void tick() {
        // Once the invitation field becomes null the screen is cleared without going through
        // onClose, so no answer is sent.
        if (InteractionClient.invitation == null) minecraft.setScreen(null);
    }

    @Override public void renderBackground(GuiGraphics g, int x, int y, float dt) {}
    @Override public boolean isPauseScreen() { return false; }
}
