/*
 * The screen builds its buttons from the local session's affection state. tick compares style,
 * pending proposal, phase and relationship revision with the seen fields and rebuilds when any of
 * them changes. There are three layouts: a single end button for a surprise, accept and decline
 * for the non-proposer while a proposal is pending, and otherwise a change toggle. During HOLD
 * that toggle expands into a grid of eight styles gated by relationship unlock minutes. Closing
 * stops the interaction rather than returning to another screen.
 */
package pro.lordara.lovsplayer.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.MutableComponent;

import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.relationships.AffectionAnimations;
import pro.lordara.lovsplayer.relationships.AffectionCues;
import pro.lordara.lovsplayer.relationships.AffectionPlayback;

/**
 * Compact controls for an already chosen affection bundle.  The player stays
 * rendered behind the screen, so the result of each transition remains visible.
 */
public final class AffectionScreen extends Screen {
    private boolean expanded;
    /**
     * Sentinel starting values, overwritten on every successful rebuild and compared in tick to
     * decide when the layout is stale.
     */
    private int seenStyle = -2;
    private int seenProposal = -2;
    private int seenPhase = -1;
    private int seenRelations = -1;

    AffectionScreen() {
        super(InteractionClient.text("affection.title"));
    }

    @Override
    protected void init() {
        rebuild();
    }

    private void rebuild() {
        // Widgets are cleared first so rebuild can run repeatedly without stacking buttons; with
        // no state it leaves an empty screen, which tick then closes.
        clearWidgets();
        SessionState s = AffectionClient.state();
        if (s == null) {
            return;
        }
        AffectionPlayback p = s.affection;
        // Snapshot is taken before any early return, so every layout records what it was built
        // from.
        seenStyle = p.style;
        seenProposal = p.proposed;
        seenPhase = p.phase.ordinal();
        seenRelations = RelationshipClient.revision;
        int w = Math.min(270, width - 24);
        int x = (width - w) / 2;
        boolean hold = p.phase == AffectionPlayback.Phase.HOLD;
        if (p.surprise) {
            addRenderableWidget(UiArt.button(InteractionClient.text("prank.end"), x, 38, w, 20,
                    b -> InteractionClient.stop()));
            return;
        }
        // The proposer gets no buttons, only the waiting text drawn in render.
        if (p.proposed >= 0) {
            if (!minecraft.player.getUUID().equals(p.proposer)) {
                addRenderableWidget(UiArt.button(InteractionClient.text("accept"), x, 42, w / 2 - 4, 20,
                        b -> AffectionClient.command(1, 0)));
                addRenderableWidget(UiArt.button(InteractionClient.text("decline"), x + w / 2 + 4, 42, w / 2 - 4, 20,
                        b -> AffectionClient.command(2, 0)));
            }
            return;
        }
        Button change = addRenderableWidget(UiArt.button(InteractionClient.text(expanded ? "catalog.back" : "affection.change"),
                x, 38, w, 20, b -> {
                    expanded = !expanded;
                    rebuild();
                }));
        // The toggle works only in HOLD, and the grid appears only while expanded and holding;
        // leaving HOLD hides the grid but keeps expanded set, so the grid returns on the next
        // HOLD.
        change.active = hold;
        if (!expanded || !hold) {
            return;
        }
        int cardWidth = Math.min(290, width - 24);
        int cardX = (width - cardWidth) / 2;
        // Two columns of four rows: button i goes to column i % 2 and row i / 2, so i = 5 lands in
        // the right column at y = 65 + 2 * 25 = 115.
        for (int i = 0; i < 8; i++) {
            int index = i;
            Button b = addRenderableWidget(UiArt.button(InteractionClient.text("affection." + AffectionAnimations.KEYS[i]),
                    cardX + i % 2 * (cardWidth / 2 + 2), 65 + i / 2 * 25, cardWidth / 2 - 2, 20,
                    btn -> { AffectionClient.command(0, index); expanded = false; }));
            boolean unlocked = RelationshipClient.unlocked(AffectionAnimations.MINUTES[i]);
            // The current style and locked styles are disabled; locked ones also get a tooltip
            // naming the required minutes.
            b.active = i != p.style && unlocked;
            if (!unlocked) {
                b.setTooltip(Tooltip.create(InteractionClient.text("relation.unlock_at", AffectionAnimations.MINUTES[i])));
            }
        }
    }

    @Override
    public void tick() {
        SessionState s = AffectionClient.state();
        if (s == null) {
            minecraft.setScreen(null);
            return;
        }
        AffectionPlayback p = s.affection;
        if (p.style != seenStyle || p.proposed != seenProposal || p.phase.ordinal() != seenPhase
                || seenRelations != RelationshipClient.revision) {
            rebuild();
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float t) {
        SessionState s = AffectionClient.state();
        if (s == null) {
            return;
        }
        AffectionPlayback p = s.affection;
        int w = Math.min(290, width - 24);
        UiArt.panel(g, (width - w) / 2, 8, w, 24);
        MutableComponent label = InteractionClient.text(p.surprise ? "prank.back_hug"
                : "affection." + AffectionAnimations.KEYS[p.proposed >= 0 ? p.proposed : p.style]);
        g.drawCenteredString(font, label, width / 2, 16, 0xFFFFD394);
        if (p.proposed >= 0) {
            g.drawCenteredString(font, InteractionClient.text(minecraft.player.getUUID().equals(p.proposer)
                    ? "waiting_text" : "affection.confirm"), width / 2, 72, 0xFFF6D8E5);
        }
        g.drawCenteredString(font, InteractionClient.text(p.phase == AffectionPlayback.Phase.EXIT
                ? "sleep.getting_up" : "sleep.leave"), width / 2, height - 24, 0xFFCBB6D1);
        super.render(g, mx, my, t);
        // Drawn after super.render so the kiss caption sits over the widgets, timed with the same
        // age as the sound cue.
        if (p.style == 2) {
            SleepUi.caption(g, "sleep.kiss", AffectionCues.caption(p.phase, AffectionClient.age(t)));
        }
    }

    @Override
    public void onClose() {
        // Escape ends the session rather than hiding the screen; AffectionClient would reopen a
        // hidden screen on the next tick anyway.
        InteractionClient.stop();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        SessionState s = AffectionClient.state();
        // During a surprise the OPEN key also ends it, and the key is consumed so it does not fall
        // through.
        if (s != null && s.affection.surprise && PlayerKeys.OPEN.matches(key, scan)) {
            InteractionClient.stop();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float t) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
