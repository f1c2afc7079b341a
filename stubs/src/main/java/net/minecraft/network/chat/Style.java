// Stand-in for Minecraft's Style: only what lovsplayer calls.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Text style; the stand-in carries only the font (null: the default font). */
public final class Style {
    public static final Style EMPTY = new Style(null);
    private final ResourceLocation font;

    private Style(ResourceLocation font) { this.font = font; }

    public Style withFont(ResourceLocation font) { return Objects.equals(font, this.font) ? this : new Style(font); }

    @Override public boolean equals(Object o) { return this == o || o instanceof Style s && Objects.equals(s.font, font); }
    @Override public int hashCode() { return Objects.hashCode(font); }
}
