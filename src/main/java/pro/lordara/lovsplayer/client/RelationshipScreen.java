/*
 * Draws the partnership panel and keeps it in step with RelationshipClient. It sends action 0 when
 * opened and every 40 ticks, and rebuilds its buttons whenever the client's revision moves. The
 * text shown depends on the snapshot: loading, a pending invite, single, or paired with an
 * overview, memories or break-confirmation view. Buttons send numbered actions with the target
 * given at construction. Replies come back as new snapshots, so the buttons that send an action
 * don't rebuild the screen themselves. init computes x, y, w and h, and rebuild and render share
 * them for layout.
 */
package pro.lordara.lovsplayer.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;

import pro.lordara.lovsplayer.relationships.AffectionAnimations;
import pro.lordara.lovsplayer.relationships.RelationshipBook;
import pro.lordara.lovsplayer.relationships.RelationshipServer;

/** Compact partnership homepage. */
public final class RelationshipScreen extends Screen {
    /**
     * Restored on close; may be null, as RelationshipClient passes it, in which case closing
     * returns to no screen.
     */
    private final Screen parent;
    /**
     * Entity id of the other player, or -1 for none; below zero the propose row is hidden and the
     * target hint replaces the propose hint.
     */
    private final int target;
    /**
     * seen is the revision the widgets were last built from, and refresh counts ticks for the
     * periodic request.
     */
    private int seen = -1, x, y, w, h, refresh;
    /**
     * These view flags live across rebuilds so switching tabs or confirming a break survives
     * snapshot updates.
     */
    private boolean confirmBreak;
    private boolean history;

    public RelationshipScreen(Screen parent, int target) {
        super(InteractionClient.text("relation.title"));
        this.parent = parent; this.target = target;
    }

    @Override protected void init() {
        // The panel is capped at 370 by 280 with at least 8 pixels of margin; a 300-wide window
        // gives w = 284 and x = 8.
        w = Math.min(370, width - 16); h = Math.min(280, height - 16);
        x = (width - w) / 2; y = (height - h) / 2;
        // Sends the same action 0 that tick repeats every 40 ticks, so fresh data is requested as
        // soon as the screen opens.
        RelationshipClient.command(0, target);
        rebuild();
    }
    private Button button(Component label, int bx, int by, int bw, Runnable run) {
        return addRenderableWidget(UiArt.button(label, bx, by, bw, 20, b -> run.run()));
    }
    /**
     * Rows count upward from the bottom: row 0 is the back button's line at h - 32, row 1 sits 24
     * pixels higher, and row 2 sits 48 pixels higher.
     */
    private Button row(String key, int row, Runnable run) {
        return button(InteractionClient.text(key), x + 25, y + h - 32 - row * 24, w - 50, run);
    }

    private void rebuild() {
        // Recording the revision here stops tick from rebuilding again until another snapshot or
        // logout bumps it.
        clearWidgets(); seen = RelationshipClient.revision;
        RelationshipServer.Snapshot s = RelationshipClient.state;
        // Two buttons of this width plus a 6-pixel gap fill w - 50; with w = 370 each is 157 wide
        // and the second starts at x + 188.
        int narrow = (w - 56) / 2;
        // When paired, back shares the bottom row with leave; otherwise it spans the full width.
        button(InteractionClient.text("catalog.back"), x + 25, y + h - 32, RelationshipClient.paired() ? narrow : w - 50, this::onClose);
        if (s == null) return;
        // A pending invite takes precedence over everything else: accept or decline when it is
        // addressed to us, cancel (also action 3) when we sent it.
        if (s.invite() != null) {
            if (RelationshipClient.incoming()) {
                row("accept", 2, () -> RelationshipClient.command(2, target));
                row("decline", 1, () -> RelationshipClient.command(3, target));
            } else row("cancel", 1, () -> RelationshipClient.command(3, target));
            return;
        }
        if (RelationshipClient.paired()) {
            Button overview = button(InteractionClient.text("relation.overview"), x + 25, y + 37, narrow, () -> { history = false; rebuild(); });
            // The button for the tab already shown is disabled, so only the other tab can be
            // clicked.
            overview.active = history;
            Button memories = button(InteractionClient.text("relation.memories", s.moments()), x + 31 + narrow, y + 37, narrow, () -> { history = true; rebuild(); });
            memories.active = !history;
            button(InteractionClient.text("relation.leave"), x + 31 + narrow, y + h - 32, narrow,
                    () -> { confirmBreak = true; rebuild(); });
            if (confirmBreak) {
                // Action 4 is sent without a rebuild; the widgets change once the reply bumps the
                // revision.
                row("relation.break_confirm", 2, () -> { RelationshipClient.command(4, target); confirmBreak = false; });
                row("cancel", 1, () -> { confirmBreak = false; rebuild(); });
            } else {
                // A disabled placeholder row with an empty action.
                Button everyone = row("relation.all_available", 2, () -> {});
                everyone.active = false;
                Button spend = row("relation.spend_time", 1, () -> {
                    // The partner must be loaded in the client level; otherwise the click does
                    // nothing.
                    Player player = minecraft.level == null ? null
                            : minecraft.level.getPlayerByUUID(s.partner());
                    if (player != null) minecraft.setScreen(new WheelScreen(player.getId(), player.getName().getString()));
                });
                // Enabled only when the snapshot reports the partner nearby; the tooltip is
                // attached either way.
                spend.active = s.nearby();
                spend.setTooltip(Tooltip.create(InteractionClient.text("relation.nearby_hint")));
            }
        } else if (target >= 0) row("relation.propose", 1, () -> RelationshipClient.command(1, target));
    }

    @Override public void tick() {
        // Closes as soon as the player is gone or dead.
        if (minecraft.player == null || !minecraft.player.isAlive()) { onClose(); return; }
        // Every 40 ticks, which is two seconds at the client's 20 ticks per second, action 0 is
        // sent again.
        if (++refresh % 40 == 0) RelationshipClient.command(0, target);
        // Covers both new snapshots and logout, since both bump the revision.
        if (seen != RelationshipClient.revision) rebuild();
    }

    private void line(GuiGraphics g, Component text, int top, int color) {
        String clipped = text.getString();
        // Text wider than w - 50 is cut to w - 57 so the ellipsis still fits inside the same
        // width.
        if (font.width(clipped) > w - 50) clipped = font.plainSubstrByWidth(clipped, w - 57) + "\u2026";
        g.drawCenteredString(font, clipped, width / 2, top, color);
    }
    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x75110A19);
        UiArt.panel(g, x, y, w, h);
        line(g, title, y + 19, 0xFFFFD394);
        RelationshipServer.Snapshot s = RelationshipClient.state;
        // The paired views draw only when no invite is pending, matching the precedence in
        // rebuild.
        if (s != null && RelationshipClient.paired() && s.invite() == null) {
            int top = y + 65;
            if (confirmBreak) for (FormattedCharSequence row : font.split(
                    InteractionClient.text("relation.break_hint"), w - 50)) {
                g.drawCenteredString(font, row, width / 2, top, 0xFFF6D8E5); top += 11;
            } else if (history) {
                if (s.recent().isEmpty()) line(g, InteractionClient.text("relation.no_memories"), top + 12, 0xFFCBB6D1);
                else for (RelationshipBook.Moment moment : s.recent()) {
                    // Affection moments use the gesture index into AffectionAnimations.KEYS; other
                    // kinds use their lowercase enum name.
                    MutableComponent row = InteractionClient.text(
                            moment.kind() == RelationshipBook.MomentKind.AFFECTION
                            ? "affection." + AffectionAnimations.KEYS[moment.gesture()]
                            : "relation.moment." + moment.kind().name().toLowerCase(Locale.ROOT));
                    line(g, row, top, 0xFFF6D8E5); top += 11;
                }
            } else {
                line(g, InteractionClient.text("relation.partner", s.name()), top, 0xFFF6D8E5);
                line(g, InteractionClient.text(s.nearby() ? "relation.presence_near"
                        : s.online() ? "relation.presence_online" : "relation.presence_offline"), top + 12, 0xFFCBB6D1);
                line(g, InteractionClient.text("relation.stage." + s.stage()), top + 27, 0xFFFFD394);
                int progressLeft = x + 40, progressRight = x + w - 40;
                // Seconds are turned into ticks (×20) so they can be compared with the
                // RelationshipBook.STAGES thresholds.
                long ticks = s.seconds() * 20L;
                long stageStart = RelationshipBook.STAGES[s.stage()];
                // The next threshold is capped at index 3; at stage 3 both thresholds are equal,
                // and the bar is full.
                long nextStage = RelationshipBook.STAGES[Math.min(s.stage() + 1, 3)];
                // Example: thresholds 0 and 72000 with 18000 ticks gives 0.25; values outside the
                // stage are clamped to 0 or 1.
                float progress = nextStage == stageStart ? 1f
                        : Math.clamp((float) (ticks - stageStart) / (nextStage - stageStart), 0f, 1f);
                g.fill(progressLeft, top + 39, progressRight, top + 42, 0xFF493044);
                g.fill(progressLeft, top + 39, progressLeft + Math.round((progressRight - progressLeft) * progress),
                        top + 42, 0xFFEBA2B4);
                // Remaining minutes are rounded up with a floor of 1: 1201 ticks left gives (1201
                // + 1199) / 1200 = 2. At stage 3 the total minutes are shown instead.
                line(g, InteractionClient.text(s.stage() == 3 ? "relation.stage_complete" : "relation.stage_next",
                        s.stage() == 3 ? s.minutes() : Math.max(1L, (nextStage - ticks + 1199L) / 1200L)),
                        top + 47, 0xFFCBB6D1);
                // These two extra lines appear only on panels at least 250 pixels tall.
                if (h >= 250) {
                    int available = 0;
                    // Counts entries whose minute requirement is met, or every entry when
                    // progression is off; the count is shown with 8 as the total.
                    for (int minute : AffectionAnimations.MINUTES) if (!s.progression() || s.minutes() >= minute) available++;
                    line(g, InteractionClient.text("relation.available", available, 8),
                            top + 65, 0xFFEAB5C6);
                    line(g, InteractionClient.text("relation.shared_hint"), top + 78, 0xFFCBB6D1);
                }
            }
        } else {
            // Status is loading without a snapshot, then offer or wait for a pending invite
            // (naming the other side), otherwise single.
            Component status = s == null ? InteractionClient.text("catalog.loading")
                    : s.invite() != null ? InteractionClient.text(RelationshipClient.incoming()
                    ? "relation.offer" : "relation.wait", RelationshipClient.incoming()
                    ? s.invite().fromName() : s.invite().toName())
                    : InteractionClient.text("relation.single");
            int top = y + 52;
            for (FormattedCharSequence row : font.split(status, w - 50)) {
                g.drawCenteredString(font, row, width / 2, top, 0xFFF6D8E5); top += 11;
            }
            if (s != null && s.invite() == null) for (FormattedCharSequence row : font.split(InteractionClient.text(
                    target >= 0 ? "relation.propose_hint" : "relation.target_hint"), w - 50)) {
                // A hint line is drawn only while it stays above y + h - 86; top still advances,
                // so every later line is skipped as well.
                if (top + 22 < y + h - 86)
                    g.drawCenteredString(font, row, width / 2, top + 10, 0xFFCBB6D1);
                top += 11;
            }
        }
        // Widgets are drawn last, on top of the panel text.
        super.render(g, mx, my, pt);
    }

    /**
     * Returns to the parent screen, or closes to the game when the parent is null.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render paints its own translucent fill over the whole window.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}
}
