/*
 * Lists players who can be offered a bed. Each rebuild pulls candidates for that bed, moves the
 * preferred player first, and turns a window of up to four rows, starting at the scroll offset,
 * into buttons. tick closes the screen when the player can no longer make an offer and rebuilds
 * whenever the candidate set changes; scrolling rebuilds with the new offset. Choosing a player
 * sends the offer and closes all screens, while Back returns to the parent.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;

import pro.lordara.lovsplayer.LovsPlayer;
import pro.lordara.lovsplayer.sleep.SleepBed;

/** Lets the player pick a nearby player to offer the bed to. */
public final class BedSleepOfferScreen extends Screen {
    private final Screen parent;
    private final BlockPos bed;
    private final int preferred;
    /**
     * Entity ids shown at the last rebuild, kept so that tick can detect changes in the candidate
     * set.
     */
    private List<Integer> players = List.of();
    /**
     * Index of the first shown player; rebuild clamps it to the list size.
     */
    private int scroll;
    BedSleepOfferScreen(Screen parent, BlockPos bed, int preferred) {
        super(InteractionClient.text("sleep.offer_title"));
        this.parent = parent;
        this.bed = bed;
        this.preferred = preferred;
    }

    @Override protected void init() { rebuild(); }
    /**
     * The panel is at most 300×200 and shrinks on small windows to keep 10-pixel side margins and
     * 8-pixel top and bottom margins.
     */
    private int w() { return Math.min(300, width - 20); }
    private int h() { return Math.min(200, height - 16); }
    private int x() { return (width - w()) / 2; }
    private int y() { return (height - h()) / 2; }
    /**
     * Rows that fit after 100 pixels of header and footer, at 24 pixels each, clamped to 1..4: a
     * height of 200 gives 4 and a height of 150 gives 2.
     */
    private int rows() { return Math.clamp((h() - 100) / 24, 1, 4); }

    private void rebuild() {
        clearWidgets();
        ArrayList<AbstractClientPlayer> built = new ArrayList<>(BedSleepClient.candidates(bed));
        // List.sort is stable, so moving the preferred id to the front keeps everyone else in
        // nearest-first order.
        built.sort(Comparator.comparingInt(player -> player.getId() == preferred ? 0 : 1));
        players = built.stream().map(Entity::getId).toList();
        // With 6 players and 4 rows, scroll is limited to 0..2; with no more players than rows it
        // is 0.
        scroll = Math.clamp(scroll, 0, Math.max(0, players.size() - rows()));
        for (int i = 0; i < rows() && i + scroll < built.size(); i++) {
            AbstractClientPlayer player = built.get(i + scroll);
            addRenderableWidget(UiArt.button(
                    player.getName(), x() + 23, y() + 61 + i * 24, w() - 46, 21,
                    button -> { BedSleepClient.offer(player.getId(), bed);
                        minecraft.setScreen(null); }));
        }
        addRenderableWidget(UiArt.button(InteractionClient.text("catalog.back"),
                x() + 23, y() + h() - 30, w() - 46, 18, button -> onClose()));
    }

    @Override public void tick() {
        // Closes when the player dies, starts an interaction, receives an invitation or fails the
        // sleep range check for this bed.
        if (minecraft.player == null || !minecraft.player.isAlive()
                || InteractionClient.local() != null
                || InteractionClient.invitation != null
                || !SleepBed.inRange(minecraft.player.position(), minecraft.player.position(), bed)) {
            minecraft.setScreen(null);
            return;
        }
        // Compares the ids as sets, so a change of order alone does not trigger a rebuild.
        if (!BedSleepClient.candidates(bed).stream().map(Entity::getId)
                .collect(Collectors.toSet()).equals(new HashSet<>(players))) rebuild();
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Moves one row per wheel step, with scrolling up moving toward the top; rebuild clamps
        // the result, and the event is always consumed.
        if (vertical != 0) { scroll += vertical > 0 ? -1 : 1; rebuild(); }
        return true;
    }

    /**
     * Empty so the default background is not drawn; render fills its own translucent overlay.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x55000000);
        RenderSystem.enableBlend();
        // The whole 1402×1122 texture is stretched into the panel.
        graphics.blit(LovsPlayer.id("textures/gui/animation_list.png"),
                x(), y(), w(), h(), 0f, 0f, 1402, 1122, 1402, 1122);
        graphics.drawCenteredString(font, title, width / 2, y() + 22, 0xffffd394);
        graphics.drawCenteredString(font,
                InteractionClient.text("sleep.offer_choose"), width / 2, y() + 39, 0xfff6d8e5);
        // When nobody qualifies, a wrapped message replaces the buttons, with one line every 10
        // pixels.
        if (players.isEmpty()) {
            int top = y() + 65;
            for (FormattedCharSequence line : font.split(InteractionClient.text("sleep.offer_empty"), w() - 52)) {
                graphics.drawCenteredString(font, line, width / 2, top, 0xffcbb6d1);
                top += 10;
            }
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Back and Escape both return to the screen that opened this one.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
