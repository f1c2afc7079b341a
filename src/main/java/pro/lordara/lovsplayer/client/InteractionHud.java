/*
 * Draws the on-screen card for an interaction. A pending invitation gets a card at the top right.
 * Otherwise the local session gets a card near the bottom centre, chosen by its state: the touch
 * action 4, a scene that is still joining, a paused session, or just the action title. All drawing
 * happens inside one scaled pose, and the finally block pops it even on the early return.
 * Coordinates are worked out in that shrunken space, and bottom keeps the card above the larger of
 * mc.gui.leftHeight and rightHeight.
 */
package pro.lordara.lovsplayer.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import pro.lordara.lovsplayer.Actions;
import pro.lordara.lovsplayer.SessionState;

final class InteractionHud {
    static void render(GuiGraphics g) {
        var mc = Minecraft.getInstance();
        SessionState s = InteractionClient.local();
        // With neither an invitation nor a session there is nothing to draw, and a session in a
        // sleep or affection state gets no card from this method.
        if (InteractionClient.invitation == null && s == null) return;
        if (s != null && (s.sleep != null || s.affection != null)) return;
        // The scale shrinks as the GUI scale grows but is capped at 0.75. At GUI scale 4 it is 2/4
        // = 0.5, and at GUI scale 2 the value 1 is capped to 0.75. Dividing the window size by it
        // gives the layout space, so a scaled width of 480 at 0.75 becomes 640.
        float scale = Math.min(0.75F, 2F / (float) mc.getWindow().getGuiScale());
        int width = (int) (mc.getWindow().getGuiScaledWidth() / scale);
        int height = (int) (mc.getWindow().getGuiScaledHeight() / scale);
        int cx = width / 2;
        g.pose().pushPose();
        g.pose().scale(scale, scale, 1F);
        try {
            if (InteractionClient.invitation != null) {
                var who = Component.literal(InteractionClient.invitation.incoming()
                        ? InteractionClient.invitation.fromName() : InteractionClient.invitation.toName());
                var title = who.append(" · ").append(InteractionClient.action(InteractionClient.invitation.invite().action()));
                var hint = InteractionClient.text(InteractionClient.invitation.incoming() ? "invite_hint" : "waiting",
                        PlayerKeys.OPEN.getTranslatedKeyMessage());
                // The panel fits the wider of the two lines plus 34 of padding, is capped at the
                // screen width less 16, and x right-aligns it with an 8-unit margin.
                int w = Math.min(width - 16, Math.max(mc.font.width(title), mc.font.width(hint)) + 34);
                int x = width - w - 8;
                UiArt.panel(g, x, 8, w, 34);
                line(g, title, x + w / 2, 15, w - 28, -11372);
                line(g, hint, x + w / 2, 28, w - 28, -3426607);
                // Returning here still runs the finally block, so the pose stack stays balanced.
                return;
            }

            boolean initiator = s.initiator().id.equals(mc.player.getUUID());
            int bottom = bottom(height, scale, mc.gui.leftHeight, mc.gui.rightHeight);
            if (s.action == 4) {
                var hit = InteractionClient.touchHit();
                // While a touch is active the session's stored zone wins. Otherwise the zone under
                // the cursor from touchHit is previewed, and -1 means no hit, which also hides the
                // zone label.
                int zone = s.touching ? s.zone : hit == null ? -1 : hit.zone();
                // zones 0 and 12 are the cheeks, 7 is the head
                boolean cheek = zone == 0 || zone == 12;
                // The initiator sees stroke or pull on a cheek, chosen by mode 0 or not, then head
                // for zone 7, and contact for any other zone. The other player always sees
                // touch_receiving.
                var title = InteractionClient.text(initiator
                        ? cheek ? s.mode == 0 ? "hud.cheek_stroke" : "hud.cheek_pull"
                        : zone == 7 ? "hud.head" : "hud.contact"
                        : "touch_receiving");
                int w = Math.min(width - 16, mc.font.width(title) + 34);
                UiArt.panel(g, cx - w / 2, bottom - 40, w, 20);
                line(g, title, cx, bottom - 34, w - 28, -11372);
                if (initiator) line(g, InteractionClient.text(cheek ? "hud.touch" : "hud.hold"), cx, bottom - 17, width - 16, -797215);
                line(g, InteractionClient.text("hud.stop", PlayerKeys.OPEN.getTranslatedKeyMessage()), cx, bottom - 6, width - 16, -3426607);
                if (initiator) {
                    int cy = height / 2;
                    UiArt.hand(g, cx, cy, s.touching, s.mode == 1, zone);
                    if (zone >= 0) line(g, InteractionClient.text("zone." + zone), cx, cy + 12, width - 16, -11372);
                }
            } else if (Actions.scene(s.action) && s.joinTick() >= 0 && !s.joinComplete) {
                // joinStarted takes priority, then waitingForJoin splits the text by role, and
                // otherwise the intro text is shown.
                var title = InteractionClient.text(s.joinStarted ? "join_enter"
                        : s.waitingForJoin ? initiator ? "join_hint" : "join_wait" : "join_intro");
                int w = Math.min(width - 16, mc.font.width(title) + 34);
                UiArt.panel(g, cx - w / 2, bottom - 28, w, 20);
                line(g, title, cx, bottom - 22, w - 28, -11372);
                line(g, InteractionClient.text("hud.stop", PlayerKeys.OPEN.getTranslatedKeyMessage()), cx, bottom - 6, width - 16, -3426607);
            } else if (s.paused) {
                var title = InteractionClient.text(initiator ? "pet_hint" : "pet_wait", PlayerKeys.OPEN.getTranslatedKeyMessage());
                var hint = InteractionClient.text("pet_continue", PlayerKeys.OPEN.getTranslatedKeyMessage());
                int w = Math.min(width - 16, Math.max(mc.font.width(title), mc.font.width(hint)) + 34);
                UiArt.panel(g, cx - w / 2, bottom - 47, w, 34);
                line(g, title, cx, bottom - 40, w - 28, -11372);
                line(g, hint, cx, bottom - 28, w - 28, -797215);
                // This is a 140-wide progress bar, with the track drawn first and the fill on top.
                // progress is treated as a percentage, so 50 fills 70 units.
                g.fill(cx - 70, bottom - 17, cx + 70, bottom - 15, -11913905);
                g.fill(cx - 70, bottom - 17, cx - 70 + s.progress * 140 / 100, bottom - 15, -1071170);
                line(g, InteractionClient.text("escape"), cx, bottom - 6, width - 16, -3426607);
            } else {
                var title = InteractionClient.action(s.action);
                int w = Math.min(width - 16, mc.font.width(title) + 34);
                UiArt.panel(g, cx - w / 2, bottom - 28, w, 20);
                line(g, title, cx, bottom - 22, w - 28, -11372);
                // The stop hint appears only when the local player may stop the session; otherwise
                // a wait message is shown.
                line(g, s.canStop(mc.player.getUUID())
                        ? InteractionClient.text("hud.stop", PlayerKeys.OPEN.getTranslatedKeyMessage())
                        : InteractionClient.text("help.wait"), cx, bottom - 6, width - 16, -3426607);
            }
        } finally {
            g.pose().popPose();
        }
    }

    /**
     * Reserves at least 48 GUI units, or the taller side stack, and converts that into the scaled
     * space, rounding up. For example, height 640, scale 0.75 and leftHeight 49 give ceil(65.33) =
     * 66, so bottom is 574.
     */
    static int bottom(int height, float scale, int leftHeight, int rightHeight) {
        return height - (int) Math.ceil(Math.max(48, Math.max(leftHeight, rightHeight)) / scale);
    }

    /**
     * Shrinks the text uniformly so it fits the available width but never enlarges it: text 200
     * wide in 150 available is drawn at 0.75. Math.max(1, …) avoids dividing by zero for empty
     * text, and translating before scaling keeps the text centred on cx.
     */
    private static void line(GuiGraphics g, Component text, int cx, int y, int available, int color) {
        var font = Minecraft.getInstance().font;
        float fit = Math.min(1F, (float) available / Math.max(1, font.width(text)));
        g.pose().pushPose();
        g.pose().translate(cx, y, 0F);
        g.pose().scale(fit, fit, 1F);
        g.drawCenteredString(font, text, 0, 0, color);
        g.pose().popPose();
    }

    private InteractionHud() {}
}
