/*
 * Draws a vertical stamina gauge on the right edge of the screen during a non-continuous loop
 * session, after any join has completed. The frame texture is drawn first, then a 12-step bar
 * filled from the session's visual stamina, animated particles clipped to the gauge, a celebration
 * burst once celebrationAt is set, and finally the count and a status label below.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.MutableComponent;

import pro.lordara.lovsplayer.LovsPlayer;
import pro.lordara.lovsplayer.SessionState;

final class SceneStaminaHud
{
    static void render(GuiGraphics g, float tick)
    {
        Minecraft mc = Minecraft.getInstance();
        SessionState session = InteractionClient.local();
        // Nothing is drawn with the GUI hidden, a screen open, or no player, level, session or
        // loop.
        if (mc.player == null || mc.level == null || mc.options.hideGui
            || mc.screen != null || session == null || session.loop == null
            || session.loop.continuous)
        {
            return;
        }
        if (session.joinTick() >= 0 && !session.joinComplete) return;
        // Gauge height is the window height minus 48, at most 162, and it is skipped below 60.
        int width = 54, height = Math.min(162, mc.getWindow().getGuiScaledHeight() - 48);
        if (height < 60) return;
        int x = mc.getWindow().getGuiScaledWidth() - width - 4;
        int y = (mc.getWindow().getGuiScaledHeight() - height) / 2 - 8;
        RenderSystem.enableBlend();
        // The whole 724 by 2172 texture is scaled into the 54-pixel-wide frame.
        g.blit(LovsPlayer.id("textures/gui/scene_stamina.png"), x, y, width, height,
            0.0f, 0.0f, 724, 2172, 724, 2172);
        int left = x + 21, right = x + 33;
        // The bar spans 14% to 85% of the height; at height 162 that is y + 22 to y + 137.
        int top = y + height * 14 / 100, bottom = y + height * 85 / 100;
        float displayed = session.visualStamina((double) mc.level.getGameTime() + tick);
        // Stamina is on a 0..12 scale; with a 115-pixel bar, 6 gives 57.5, rounded to 58 filled
        // pixels.
        int full = Math.round((bottom - top) * displayed / 12.0f);
        g.fill(left, top, right, bottom, 0xFF220911);
        if (full > 0)
        {
            g.fill(left, bottom - full, right, bottom, 0xFFC8173D);
            g.fill(left + 1, bottom - full, left + 3, bottom, 0xFFF75D77);
            g.fill(right - 2, bottom - full, right, bottom, 0xFF7A1029);
        }
        // Eleven lines split the bar into twelve steps.
        for (int i = 1; i < 12; i++)
        {
            int mark = bottom - (bottom - top) * i / 12;
            g.fill(left, mark, right, mark + 1, 0x99300917);
        }
        float phase = mc.level.getGameTime() + tick;
        g.enableScissor(x + 1, Math.max(0, top - 20), x + width - 1, bottom + 3);
        for (int i = 0; i < 8; i++)
        {
            // Each of the eight column icons pulses in alpha between 45 and 160, offset by index.
            float twinkle = 0.5f + 0.5f * (float) Math.sin(phase * 0.18f + i * 1.7f);
            stamina(g, (left + right) / 2 - 3, top + (bottom - top - 6) * i / 7,
                false, ((int) (45.0f + twinkle * 115.0f) << 24) | 0x00FF82A9);
        }
        if (full > 0)
        {
            for (int i = 0; i < 16; i++)
            {
                // Age wraps 0..1, moving each particle up through the filled part; alpha peaks at
                // 250 at mid-life.
                float age = (phase * 0.018f + i / 16.0f) % 1.0f;
                int rise = bottom - 5 - Math.round(age * Math.max(3, full - 4));
                int sway = Math.round((float) Math.sin(phase * 0.09f + i) * 3.0f);
                int dx = left - 7 + (i % 3) * 8 + sway;
                int fade = (int) (110.0 + 140.0 * Math.sin(Math.PI * age));
                stamina(g, dx, rise, false, (fade << 24) | 0x00FF9BBD);
            }
        }
        if (session.loop.celebrationAt >= 0L)
        {
            // Burst counts ticks since the celebration; particles start in five staggered groups
            // 0.65 ticks apart.
            float burst = phase - session.loop.celebrationAt;
            for (int i = 0; i < 20; i++)
            {
                float local = burst - (i % 5) * 0.65f;
                // Over 9 ticks a particle rises to the bar top, then falls for the rest; it is
                // hidden after t = 2.3.
                float t = local / 9.0f;
                if (t < 0.0f || t > 2.3f) continue;
                float fall = Math.max(0.0f, t - 1.0f);
                int dx = (left + right) / 2 - 3 + (i % 5 - 2) * 2
                    + Math.round((i % 7 - 3) * fall * 5.0f);
                // The fall term first lifts then drops: at fall 0.3 it is about -2.6 pixels, at
                // 1.3 about +12.2.
                int dy = bottom - 6 - Math.round(Math.min(1f, t) * (bottom - top - 3)) + Math.round(-14.0f * fall + 18.0f * fall * fall);
                int alpha = (int) (255.0f * Math.max(0.0f, 1.0f - fall / 1.3f));
                stamina(g, dx, dy, i % 2 == 0, (alpha << 24)
                    | (i % 2 == 0 ? 0x00FFE8A5 : 0x00FFB4D4));
            }
        }
        g.disableScissor();
        String count = session.loop.count + "/12";
        g.drawString(mc.font, count, x + (width - mc.font.width(count)) / 2,
            y + height + 1, 0xFFFFCBD4, true);
        // Full count shows finale in phase 4 or ready otherwise; only the initiator sees the click
        // prompt once the loop is ready.
        MutableComponent text = InteractionClient.text(session.loop.count >= 12
            ? session.loop.phase == 4 ? "loop.finale" : "loop.ready"
            : session.paused ? "loop.paused"
                : session.loop.ready()
                ? session.initiator().id.equals(mc.player.getUUID())
                    ? "loop.click" : "loop.wait" : "loop.repeat");
        g.drawString(mc.font, text, x + (width - mc.font.width(text)) / 2,
            y + height + 12, 0xFFFF889E, true);
    }

    /**
     * Draws a 7-pixel shape at x, y: a plus with a centre block when star is set, else a
     * heart-like shape.
     */
    private static void stamina(GuiGraphics g, int x, int y, boolean star,
        int argb)
    {
        if (star)
        {
            g.fill(x + 3, y, x + 4, y + 7, argb);
            g.fill(x, y + 3, x + 7, y + 4, argb);
            g.fill(x + 2, y + 2, x + 5, y + 5, argb);
        }
        else
        {
            g.fill(x + 1, y, x + 3, y + 1, argb);
            g.fill(x + 4, y, x + 6, y + 1, argb);
            g.fill(x, y + 1, x + 7, y + 3, argb);
            g.fill(x + 1, y + 3, x + 6, y + 4, argb);
            g.fill(x + 2, y + 4, x + 5, y + 5, argb);
            g.fill(x + 3, y + 5, x + 4, y + 6, argb);
        }
    }

    private SceneStaminaHud()
    {
    }
}
