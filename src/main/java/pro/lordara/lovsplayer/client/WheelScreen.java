/*
 * Radial menu of five actions for a target entity id; a negative id means no partner, which
 * disables some actions. Above the wheel are a relationship button and, when a bed is nearby, a
 * sleep button. A choice is made either by clicking or by releasing the open key. tick polls the
 * cursor and passes the key state and the hovered sector to WheelHold, which decides whether to
 * close, stay open or select. Each way out calls hold.cancel and PlayerKeys.drainOpen, and the
 * screen also closes itself when the player, the target or the game state no longer allows it.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;

import pro.lordara.lovsplayer.LovsPlayer;
import pro.lordara.lovsplayer.WheelActions;
import pro.lordara.lovsplayer.WheelHold;

public final class WheelScreen extends Screen {
    private final int target;
    private final String name;
    /**
     * Opening time drives the grow-in animation in render.
     */
    private final long opened = System.currentTimeMillis();
    private final WheelHold hold = new WheelHold();
    /**
     * Opened with the open key up (from the relationship screen), the wheel has no hold to
     * release and acts on clicks alone.
     */
    private final boolean held = PlayerKeys.openDown();

    public WheelScreen(int target, String name) {
        super(InteractionClient.text("wheel"));
        this.target = target;
        this.name = name;
    }

    @Override protected void init() {}


    private int size() {
        // The wheel is two-thirds of the smaller screen side, capped at 220, e.g. 854x480 gives
        // 220 and 300x200 gives 132.
        return Math.min(220, (int) (Math.min(width, height) * 0.66));
    }

    private int relationY() {
        // The header row sits 27 pixels above the wheel but never closer than 6 to the screen top.
        return Math.max(6, height / 2 - size() / 2 - 27);
    }

    private int topWidth() {
        // With no bed, one 132-wide button is centered. Otherwise two buttons sit side by side,
        // each at most half of the width minus 24. A 6-pixel gap separates them: relation ends at
        // the centre minus 3 and sleep starts at the centre plus 3.
        return BedSleepClient.nearby() == null ? 132 : Math.min(132, (width - 24) / 2);
    }

    private int relationX() {
        return BedSleepClient.nearby() == null ? width / 2 - 66 : width / 2 - topWidth() - 3;
    }

    /**
     * Hit boxes are 20 high to match the drawn panels, with inclusive left and top edges and
     * exclusive right and bottom edges.
     */
    private boolean relationHit(double mouseX, double mouseY) {
        return mouseX >= relationX() && mouseX < relationX() + topWidth()
                && mouseY >= relationY() && mouseY < relationY() + 20;
    }

    private void relations() {
        hold.cancel();
        PlayerKeys.drainOpen();
        minecraft.setScreen(new RelationshipScreen(null, target));
    }

    private boolean sleepHit(double mouseX, double mouseY) {
        return BedSleepClient.nearby() != null
                && mouseX >= width / 2 + 3 && mouseX < width / 2 + 3 + topWidth()
                && mouseY >= relationY() && mouseY < relationY() + 20;
    }

    private void sleep() {
        hold.cancel();
        PlayerKeys.drainOpen();
        BedSleepClient.open(null, target);
    }


    private int sector(double mouseX, double mouseY) {
        return WheelHold.sector(mouseX, mouseY, width / 2.0, height / 2.0, size());
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int cx = width / 2;
        int cy = height / 2;
        int size = size();
        int hover = sector(mouseX, mouseY);
        // appear climbs from 0 to 1 over 220 ms, and a cubic ease grows the wheel from 82% of full
        // size, e.g. at 110 ms it is 1 - .18 * .125 = 97.75%.
        float appear = Math.min(1f, (System.currentTimeMillis() - opened) / 220f);
        int drawn = (int) (size * (1 - .18 * Math.pow(1 - appear, 3)));
        RenderSystem.enableBlend();
        g.blit(LovsPlayer.id("textures/gui/quick_wheel.png"), cx - drawn / 2, cy - drawn / 2,
                drawn, drawn, 0.0F, 0.0F, 1254, 1254, 1254, 1254);
        for (int i = 0; i < 5; i++) {
            // Five labels sit evenly around a ring at a third of the size from the centre,
            // starting at the top; with y growing downward, they go clockwise, so i = 1 sits at
            // -18 degrees.
            double angle = -Math.PI / 2 + i * Math.PI * 2 / 5;
            int x = cx + (int) (Math.cos(angle) * size * 0.33);
            int y = cy + (int) (Math.sin(angle) * size * 0.33);
            int action = WheelActions.at(i);
            // Negative action ids are sub-menu entries with fixed labels, and all others use the
            // action's own text.
            Component label = action == -1 ? InteractionClient.text("animations")
                    : action == -2 ? InteractionClient.text("appearance")
                    : action == -3 ? InteractionClient.text("together.menu")
                    : action == -4 ? InteractionClient.text("prank.title")
                    : InteractionClient.action(action);
            List<FormattedCharSequence> lines =
                    font.split(label, (int) (size * .27));
            for (int row = 0; row < lines.size(); row++) {
                g.drawCenteredString(font, lines.get(row), x, y + row * 9 - lines.size() * 4,
                        !WheelActions.enabled(action, target >= 0) ? 0xFF847782
                                : hover == i ? 0xFFFFDB77 : 0xFFF6D8E5);
            }
        }
        // The name is trimmed to a third of the wheel size so it fits in the middle.
        g.drawCenteredString(font, font.plainSubstrByWidth(name, size / 3), cx, cy - 4, 0xFFFFD4E1);
        g.drawCenteredString(font, InteractionClient.text("consent_hint",
                PlayerKeys.OPEN.getTranslatedKeyMessage()), cx,
                cy + size / 2 + 10, 0xFFDBB7C8);
        UiArt.panel(g, relationX(), relationY(), topWidth(), 20);
        g.drawCenteredString(font, InteractionClient.text("relation.title"),
                relationX() + topWidth() / 2, relationY() + 6,
                relationHit(mouseX, mouseY) ? 0xFFFFDB77 : 0xFFF6D8E5);
        if (BedSleepClient.nearby() != null) {
            UiArt.panel(g, cx + 3, relationY(), topWidth(), 20);
            g.drawCenteredString(font, InteractionClient.text("sleep.title"),
                    cx + 3 + topWidth() / 2, relationY() + 6,
                    sleepHit(mouseX, mouseY) ? 0xFFFFDB77 : 0xFFF6D8E5);
        }
        super.render(g, mouseX, mouseY, partial);
    }

    // Negative actions open sub-menus: -1 animations, -2 appearance, -3 together, -4 prank.
    private void select(int sector) {
        PlayerKeys.drainOpen();
        int action = WheelActions.at(sector);
        // Disabled actions show the message above the hotbar instead of in chat, then close.
        if (!WheelActions.enabled(action, target >= 0)) {
            minecraft.player.displayClientMessage(InteractionClient.text("partner_required"), true);
            onClose();
        } else if (action == -1) {
            minecraft.setScreen(new AnimationScreen(this, target));
        } else if (action == -2) {
            minecraft.setScreen(new AppearanceScreen(this));
        } else if (action == -3 || action == -4) {
            // Both sub-menus share ActionChoiceScreen, and the boolean marks the -4 case.
            minecraft.setScreen(new ActionChoiceScreen(this, target, action == -4));
        } else {
            // Any other id is sent as a request to the target, which ends the wheel.
            InteractionClient.request(target, action);
            onClose();
        }
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (relationHit(mouseX, mouseY)) relations();
            else if (sleepHit(mouseX, mouseY)) sleep();
            else if (!PlayerKeys.openDown()) {
                int choice = sector(mouseX, mouseY);
                if (choice >= 0) select(choice);
            }
        }
        // Every click is consumed, even one outside all controls.
        return true;
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        // The open key is consumed here rather than passed to super.keyPressed; tick reads its
        // state by polling instead.
        if (PlayerKeys.OPEN.matches(key, scan)) return true;
        return super.keyPressed(key, scan, mods);
    }

    @Override public void tick() {
        Entity entity = minecraft.level == null ? null
                : minecraft.level.getEntity(target);
        // The wheel closes if the player is missing or dead, or the local player is downed. With a
        // target, it also closes if the target is missing, dead, downed or farther than 5 blocks
        // away (25 squared). It closes too when the window loses focus, an interaction is running
        // or an invitation is pending.
        if (minecraft.player == null || !minecraft.player.isAlive()
                || DownedClient.local() != null || (target >= 0 && (entity == null
                || !entity.isAlive() || minecraft.player.distanceToSqr(entity) > 25
                || DownedClient.get(entity.getUUID()) != null)) || !minecraft.isWindowActive()
                || InteractionClient.local() != null || InteractionClient.invitation != null) {
            onClose();
            return;
        }
        if (!held) return;
        // tick receives no mouse position, so window pixels are scaled to GUI coordinates by the
        // ratio of GUI size to window size.
        double mouseX = minecraft.mouseHandler.xpos() * width / minecraft.getWindow().getScreenWidth();
        double mouseY = minecraft.mouseHandler.ypos() * height / minecraft.getWindow().getScreenHeight();
        // Releasing the key over a header button acts like clicking it.
        if (!PlayerKeys.openDown() && relationHit(mouseX, mouseY)) {
            relations();
            return;
        }
        if (!PlayerKeys.openDown() && sleepHit(mouseX, mouseY)) {
            sleep();
            return;
        }
        // -1 closes the wheel, -2 keeps it open, anything else is the released sector.
        int choice = hold.release(PlayerKeys.openDown(), sector(mouseX, mouseY));
        if (choice == -1) onClose();
        else if (choice != -2) select(choice);
    }

    @Override public void onClose() {
        // Every close cancels the hold, so a later release cannot select from a closed wheel.
        hold.cancel();
        PlayerKeys.drainOpen();
        super.onClose();
    }

    /**
     * Nothing is drawn behind the wheel, and it does not pause the game, so the world stays
     * visible and running.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}
    @Override public boolean isPauseScreen() { return false; }
}
