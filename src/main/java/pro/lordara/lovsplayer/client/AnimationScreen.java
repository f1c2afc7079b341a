/*
 * Shows a scrollable list of animation actions for one category, with category tabs, one button
 * per visible row and a bottom row of back, refresh and folder buttons. Every widget is recreated
 * by rebuild, which runs on init, tab clicks, scrolling, thumb drags, and whenever tick sees that
 * the animation library, help-favorite or relationship revision counters have moved. Clicking a
 * row sends a request for the target and closes all screens, or in the downed category opens a
 * favorite screen for that entry. The screen closes itself if the player is dead or downed, or if
 * a set target is gone, dead, downed or more than five blocks away.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;

import pro.lordara.lovsplayer.Actions;
import pro.lordara.lovsplayer.AnimationCatalog;
import pro.lordara.lovsplayer.LovsPlayer;
import pro.lordara.lovsplayer.Network;
import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.AnimationCategory;
import pro.lordara.lovsplayer.anim.AnimationMenu;
import pro.lordara.lovsplayer.relationships.AffectionAnimations;

public final class AnimationScreen extends Screen {
    private final WheelScreen parent;
    /**
     * Entity id of the partner, negative when there is none. It picks the starting category, gates
     * row buttons outside the downed category, and decides whether tick checks a partner at all.
     */
    private final int target;
    private int x;
    private int y;
    private int w;
    private int h;
    private int rowHeight;
    private int rows;
    private int listTop;
    private int listBottom;
    private int scroll;
    /**
     * Revision counters captured at the last rebuild; tick compares them with the live values and
     * rebuilds on any difference.
     */
    private int seenRevision = -1;
    private int seenFavorite = -1;
    private int seenRelations = -1;
    private AnimationCategory category;
    private boolean dragging;
    /**
     * Action ids for the current category in display order; scroll is an index into this list and
     * rows of it are shown from there.
     */
    private List<Integer> actions = List.of();

    public AnimationScreen(WheelScreen parent, int target) {
        super(InteractionClient.text("animations"));
        this.parent = parent;
        this.target = target;
        this.category = AnimationCategory.initial(target >= 0);
    }

    @Override
    protected void init() {
        // Keeps the parent laid out at the current window size, because this screen sits on top of
        // it and hands closing over to it.
        parent.init(minecraft, width, height);
        // The panel is capped at 356x284 but keeps an 8 px margin on small windows, e.g. width 300
        // gives w = 284 and x = 8.
        w = Math.min(356, width - 16);
        h = Math.min(284, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Layout offsets are relative to the panel top, so listTop and listBottom are turned into
        // screen coordinates by adding y.
        AnimationMenu.Layout layout = AnimationMenu.layout(h);
        listTop = y + layout.listTop();
        rowHeight = layout.rowHeight();
        rows = layout.rows();
        listBottom = y + layout.bottom();
        // A re-init ends any thumb drag that was in progress.
        dragging = false;
        rebuild();
        // Only asks the server through InteractionClient.send while the library is not ready yet.
        if (!AnimationLibrary.ready()) InteractionClient.send(8, Network.NONE, 0, 0, 0F, 0F);
    }

    private void rebuild() {
        // All widgets are thrown away and rebuilt, so labels, enabled states and tooltips always
        // reflect the state at this moment.
        clearWidgets();
        // Revisions are recorded first so tick does not trigger a second rebuild for the same
        // state.
        seenRevision = AnimationLibrary.revision();
        seenFavorite = HelpFavoriteClient.revision();
        seenRelations = RelationshipClient.revision;
        actions = new ArrayList<>(AnimationMenu.actions(category, AnimationLibrary.entries()));
        // The paired category appends the eight affection actions, indices 0 to 7, after the
        // library actions.
        if (category == AnimationCategory.PAIRED) {
            for (int i = 0; i < 8; i++) actions.add(AffectionAnimations.action(i));
        }
        // Clamped again because the list may have shrunk since the last rebuild, e.g. after a
        // reload.
        scroll = AnimationMenu.clamp(scroll, actions.size(), rows);
        int favorite = HelpFavoriteClient.action();
        // Three tabs share the width with 4 px gaps; w = 356 gives tabWidth 98 and tabs at x+26,
        // x+128 and x+230.
        int tabWidth = (w - 60) / 3;
        for (AnimationCategory tab : AnimationCategory.values()) {
            Button button = addRenderableWidget(new Button(x + 26 + tab.ordinal() * (tabWidth + 4), y + 38, tabWidth, 18,
                    InteractionClient.text(tab.key()), b -> {
                // Switching tab restarts at the top and stops any drag; the rebuild replaces this
                // very button.
                category = tab;
                scroll = 0;
                dragging = false;
                rebuild();
            }, Supplier::get) {
                @Override
                protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                    UiArt.panel(g, getX(), getY(), getWidth(), getHeight());
                    // A thin underline marks the active tab.
                    if (category == tab) g.fill(getX() + 12, getY() + getHeight() - 3,
                            getX() + getWidth() - 12, getY() + getHeight() - 2, 0xFFFFD394);
                    // Shrinks the label to fit inside the button with 6 px padding on each side
                    // but never enlarges it; Math.max(1, …) avoids dividing by zero for empty
                    // text.
                    float fit = Math.min(1, (getWidth() - 12F) / Math.max(1, font.width(getMessage())));
                    g.pose().pushPose();
                    g.pose().translate(getX() + getWidth() / 2F, getY() + 5, 0);
                    g.pose().scale(fit, fit, 1);
                    g.drawCenteredString(font, getMessage(), 0, 0,
                            category == tab ? 0xFFFFD394 : isHoveredOrFocused() ? 0xFFFFDB77 : 0xFFF6D8E5);
                    g.pose().popPose();
                }
            });
            button.setTooltip(Tooltip.create(InteractionClient.text(tab.key())));
        }
        // Only visible rows get buttons, starting at scroll and stopping early when the list runs
        // out.
        for (int row = 0; row < rows && scroll + row < actions.size(); row++) {
            int action = actions.get(scroll + row);
            Component name = InteractionClient.action(action);
            // A row counts as selected only in the downed category and only when it matches the
            // favorite action from HelpFavoriteClient.
            boolean selected = category == AnimationCategory.DOWNED && action == favorite;
            Component display = selected ? InteractionClient.text("help.row_selected", name) : name;
            int available = w - 76;
            // Overlong labels are cut 10 px short of the room and given an ellipsis; with w = 356
            // the room is 280 px and the text is cut at 270 px.
            String label = font.width(display) > available
                    ? font.plainSubstrByWidth(display.getString(), available - 10) + "…" : display.getString();
            Button button = addRenderableWidget(new Button(x + 26, listTop + row * rowHeight,
                    w - 62, rowHeight, Component.literal(label), b -> {
                // The bundle is looked up by action id at click time; if it is no longer in the
                // library, the click does nothing.
                if (category == AnimationCategory.DOWNED) {
                    AnimationBundle entry = AnimationLibrary.entries().stream()
                            .filter(e -> e.action() == action).findFirst().orElse(null);
                    if (entry != null) minecraft.setScreen(new HelpFavoriteScreen(this, entry));
                } else {
                    InteractionClient.request(target, action);
                    minecraft.setScreen(null);
                }
            }, Supplier::get) {
                @Override
                protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                    if (isHoveredOrFocused()) {
                        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight() - 1, 0x553F1834);
                        g.fill(getX(), getY() + 2, getX() + 2, getY() + getHeight() - 3, 0xFFEAB19D);
                    }
                    g.drawCenteredString(font, getMessage(), getX() + getWidth() / 2,
                            getY() + (getHeight() - 8) / 2,
                            !active ? 0xFF847782 : selected ? 0xFFFFD394 : isHoveredOrFocused() ? 0xFFFFDB77 : 0xFFF6D8E5);
                }
            });
            // Downed rows need HelpFavoriteClient to be ready; all other rows need a partner.
            button.active = category == AnimationCategory.DOWNED
                    ? HelpFavoriteClient.ready() : target >= 0;
            button.setTooltip(Tooltip.create(category == AnimationCategory.DOWNED
                    ? InteractionClient.text(selected ? "help.selected_hint" : "help.select_hint", name)
                    : target >= 0 ? name : InteractionClient.text("partner_required")));
            // Affection actions stay locked until the relationship reaches that action's MINUTES
            // value, which overrides the enabled state and tooltip set above; tick rebuilds when
            // the relationship revision changes.
            if (Actions.affection(action)) {
                int minutes = AffectionAnimations.MINUTES[AffectionAnimations.index(action)];
                if (!RelationshipClient.unlocked(minutes)) {
                    button.active = false;
                    button.setTooltip(Tooltip.create(InteractionClient.text("relation.unlock_at", minutes)));
                }
            }
        }
        // The bottom row has three equal buttons with 4 px gaps, placed 34 px above the panel
        // bottom.
        int bw = (w - 60) / 3;
        int by = y + h - 34;
        addRenderableWidget(UiArt.button(InteractionClient.text("catalog.back"), x + 26, by, bw, 16,
                b -> onClose()));
        Button reload = addRenderableWidget(UiArt.button(InteractionClient.text("catalog.refresh"),
                x + 30 + bw, by, bw, 16,
                b -> InteractionClient.send(8, Network.NONE, 0, 1, 0F, 0F)));
        // Refresh is enabled only for categories that list files.
        reload.active = category.listsFiles();
        reload.setTooltip(Tooltip.create(InteractionClient.text(AnimationLibrary.editable()
                ? "catalog.reload_hint" : "catalog.server_hint")));
        Button folder = addRenderableWidget(UiArt.button(InteractionClient.text("catalog.folder"),
                x + 34 + 2 * bw, by, bw, 16, b -> {
            // AnimationCatalog.prepare runs before the category's directory is passed to the
            // platform file opener.
            AnimationCatalog.prepare();
            Util.getPlatform().openFile(AnimationCatalog.directory(category).toFile());
        }));
        folder.setTooltip(Tooltip.create(Component.literal("mods/lovsplayer/animations/" + category.folder).append("\n")
                .append(InteractionClient.text("catalog.local_folder_hint"))));
    }

    /**
     * Thumb length is proportional to the visible fraction, at least 12 px and at most the whole
     * track; a 200 px track with 10 rows of 40 actions gives 200*10/40 = 50. When everything fits,
     * Math.max(rows, …) makes it fill the track.
     */
    private int thumbHeight() {
        return Math.min(listBottom - listTop,
                Math.max(12, (listBottom - listTop) * rows / Math.max(rows, actions.size())));
    }

    /**
     * Maps scroll from 0 to size−rows onto the free track; with track 200, thumb 50, scroll 15 and
     * size 40, the offset is 150*15/30 = 75. Math.max(1, …) guards against dividing by zero when
     * the list fits.
     */
    private int thumbTop() {
        return listTop + (listBottom - listTop - thumbHeight())
                * scroll / Math.max(1, actions.size() - rows);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Dims the world itself because renderBackground is left empty.
        g.fill(0, 0, width, height, 0x55000000);
        RenderSystem.enableBlend();
        // The whole 1402x1122 texture is scaled into the panel rectangle.
        g.blit(LovsPlayer.id("textures/gui/animation_list.png"), x, y, w, h,
                0, 0, 1402, 1122, 1402, 1122);
        g.drawCenteredString(font, title, x + w / 2, y + 21, 0xFFFFD394);

        // File-listing categories get row separators, unless the downed list is empty; otherwise a
        // wrapped message is shown in 11 px lines.
        if (category.listsFiles() && (category != AnimationCategory.DOWNED || !actions.isEmpty())) {
            for (int row = 0; row < rows; row++) {
                g.fill(x + 28, listTop + (row + 1) * rowHeight - 1,
                        x + w - 40, listTop + (row + 1) * rowHeight, 0x443F2338);
            }
        } else {
            List<FormattedCharSequence> lines = font.split(InteractionClient.text(
                    category == AnimationCategory.DOWNED ? "help.empty" : "catalog.future"), w - 64);
            // Centers the message block vertically; Math.max(0, …) keeps it from starting above
            // the list when the text is taller than the list.
            int top = listTop + Math.max(0, (listBottom - listTop - lines.size() * 11) / 2);
            for (int i = 0; i < lines.size(); i++) {
                g.drawCenteredString(font, lines.get(i), x + w / 2, top + i * 11, 0xFFCBB6D1);
            }
        }

        // The scrollbar is drawn only when there are more actions than rows. Its 3 px track at
        // x+w−29 lies inside the x+w−34 to x+w−22 zone that mouseClicked accepts.
        if (actions.size() > rows) {
            int sx = x + w - 29;
            g.fill(sx, listTop, sx + 3, listBottom, 0xFF29121F);
            g.fill(sx, thumbTop(), sx + 3, thumbTop() + thumbHeight(), 0xFFC58B9E);
        }

        // The first matching case wins: folder path, failure, loading, downed summary, missing
        // partner, skipped count, then the visible range. For example, scroll 10 with 8 rows of 30
        // actions shows "11–18 / 30".
        Component status = !category.listsFiles()
                ? Component.literal("mods/lovsplayer/animations/" + category.folder + "/")
                : AnimationLibrary.failed() ? InteractionClient.text("catalog.failed")
                : !AnimationLibrary.ready() ? InteractionClient.text("catalog.loading")
                : category == AnimationCategory.DOWNED ? HelpFavoriteClient.summary()
                : target < 0 ? InteractionClient.text("partner_required")
                : AnimationLibrary.skipped() > 0
                ? InteractionClient.text("catalog.skipped", AnimationLibrary.skipped())
                : Component.literal(actions.isEmpty() ? "0 / 0"
                : scroll + 1 + "–" + Math.min(actions.size(), scroll + rows) + " / " + actions.size());
        // Shrinks the status line to fit within w−60 without enlarging it.
        float fit = Math.min(1, (w - 60F) / Math.max(1, font.width(status)));
        g.pose().pushPose();
        g.pose().translate(x + w / 2F, y + h - 47, 0);
        g.pose().scale(fit, fit, 1);
        g.drawCenteredString(font, status, 0, 0,
                AnimationLibrary.failed() ? 0xFFFFB59E : 0xFFCBB6D1);
        g.pose().popPose();
        // Widgets are drawn last so they appear over the panel texture.
        super.render(g, mx, my, partial);
    }

    /**
     * The scroll zone reaches 22 px into the panel, a bit wider than the row buttons, so it also
     * covers the scrollbar.
     */
    private boolean inList(double mx, double my) {
        return mx >= x + 22 && mx < x + w - 22 && my >= listTop && my < listBottom;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (inList(mx, my) && dy != 0) {
            // Each wheel event moves exactly one row, whatever its size; a rebuild is needed
            // because buttons are tied to fixed rows.
            scroll = AnimationMenu.clamp(scroll - (int) Math.signum(dy), actions.size(), rows);
            rebuild();
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    private void dragTo(double my) {
        // Centers the thumb on the pointer and turns the pointer's fraction of the free track into
        // a scroll index through AnimationMenu.fromTrack.
        scroll = AnimationMenu.fromTrack((my - listTop - thumbHeight() / 2D)
                / Math.max(1, listBottom - listTop - thumbHeight()), actions.size(), rows);
        rebuild();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A left press in the scrollbar zone starts a drag and jumps there at once.
        if (button == 0 && actions.size() > rows
                && mx >= x + w - 34 && mx < x + w - 22 && my >= listTop && my < listBottom) {
            dragging = true;
            dragTo(my);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drags count only if they began in the scrollbar zone.
        if (dragging && button == 0) {
            dragTo(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // A release is consumed only when it ends a thumb drag.
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void tick() {
        // The entity is only used when target is non-negative.
        Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(target);
        // 25 is the squared distance, so the partner must stay within five blocks.
        if (minecraft.player == null || !minecraft.player.isAlive()
                || DownedClient.local() != null
                || target >= 0
                && (entity == null || !entity.isAlive()
                || DownedClient.get(entity.getUUID()) != null
                || minecraft.player.distanceToSqr(entity) > 25)) {
            minecraft.setScreen(null);
        } else if (seenRevision != AnimationLibrary.revision()
                || seenFavorite != HelpFavoriteClient.revision()
                || seenRelations != RelationshipClient.revision) rebuild();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }

    /**
     * Left empty so the world shows through; render draws its own dimming.
     */
    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float dt) {
    }

    @Override
    public void onClose() {
        // Closing is handed to the parent WheelScreen instead of going back to it.
        parent.onClose();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Pressing the open key again closes the menu.
        if (PlayerKeys.OPEN.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
