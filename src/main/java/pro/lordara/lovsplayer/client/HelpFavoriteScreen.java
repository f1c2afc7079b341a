/*
 * Asks the player to confirm an animation as the help favorite. The library generation is captured
 * when the screen is built. current checks that the library and favorite data are loaded, the
 * generation is unchanged and the entry still exists. The confirm button's state, its action and
 * the message all depend on that check, and tick refreshes it every tick.
 */
package pro.lordara.lovsplayer.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pro.lordara.lovsplayer.anim.AnimationBundle;

/** Confirmation dialog for choosing the help favorite. */
public final class HelpFavoriteScreen extends Screen {

    private final Screen parent;
    private final AnimationBundle entry;
    private final int generation;
    private int x;
    private int y;
    private int w;
    private int h;
    private Button confirm;

    public HelpFavoriteScreen(Screen parent, AnimationBundle entry) {
        super(pro.lordara.lovsplayer.client.InteractionClient.text("help.confirm_title"));
        this.parent = parent;
        this.entry = entry;
        // Snapshot that detects a library reload while the dialog is open; it is also sent with
        // the selection.
        this.generation = AnimationLibrary.generation();
    }

    @Override
    protected void init() {
        w = Math.min(310, width - 16);
        h = Math.min(152, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Two equal buttons with 24px side margins and a 12px gap: for w = 310, bw = 125 and they
        // start at x+24 and x+161.
        int bw = (w - 60) / 2;
        confirm = addRenderableWidget(UiArt.button(pro.lordara.lovsplayer.client.InteractionClient.text("help.confirm"), x + 24, y + h - 32, bw, 18, b -> {
            // Re-checked on press because the library may change between ticks; a stale press does
            // nothing and the dialog stays open.
            if (current()) {
                HelpFavoriteClient.select(entry.action(), generation);
                minecraft.setScreen(parent);
            }
        }));
        addRenderableWidget(UiArt.button(pro.lordara.lovsplayer.client.InteractionClient.text("appearance.cancel"), x + 36 + bw, y + h - 32, bw, 18, b -> onClose()));
        confirm.active = current();
    }

    private boolean current() {
        // The entry must still match on both action and category, not only on action.
        return AnimationLibrary.ready() && HelpFavoriteClient.ready()
                && AnimationLibrary.generation() == generation
                && AnimationLibrary.entries().stream().anyMatch(e ->
                e.action() == entry.action() && e.category() == entry.category());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0x55000000);
        UiArt.panel(g, x, y, w, h);
        g.drawCenteredString(font, title, x + w / 2, y + 18, 0xFFFFD394);
        Component message = current()
                ? pro.lordara.lovsplayer.client.InteractionClient.text("help.confirm_text", AnimationLibrary.label(entry.action()))
                : pro.lordara.lovsplayer.client.InteractionClient.text("help.changed");
        int top = y + 42;
        for (FormattedCharSequence line : font.split(message, w - 52)) {
            g.drawCenteredString(font, line, x + w / 2, top, 0xFFF6D8E5);
            top += 11;
        }
        super.render(g, mx, my, partial);
    }

    @Override
    public void tick() {
        // Closes everything when the player is gone, dead or downed (DownedClient.local() is
        // non-null), before touching confirm.
        if (minecraft.player == null || minecraft.level == null || !minecraft.player.isAlive()
                || DownedClient.local() != null) {
            minecraft.setScreen(null);
            return;
        }
        confirm.active = current();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * Left empty so the default background is skipped; render dims the screen itself with a
     * translucent fill.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
