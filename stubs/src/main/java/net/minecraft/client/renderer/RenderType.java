// Stand-in for Minecraft's RenderType (each factory gives a named value): only what lovsplayer calls.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Each factory call gives a new value, and it equals any other value with the same name, texture
 * and outline, whereas Minecraft memoizes each factory per texture and returns one instance.
 */
public class RenderType {
    public final String name;
    public final ResourceLocation texture;
    public final boolean outline;

    protected RenderType(String name, ResourceLocation texture, boolean outline) {
        this.name = name;
        this.texture = texture;
        this.outline = outline;
    }

    public static RenderType entitySolid(ResourceLocation texture) { return new RenderType("entity_solid", texture, true); }

    public static RenderType entityCutout(ResourceLocation texture) { return new RenderType("entity_cutout", texture, true); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture, true); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return entityTranslucent(texture, true); }

    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) {
        return new RenderType("entity_translucent", texture, outline);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return new RenderType("armor_cutout_no_cull", texture, true); }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture)
                && outline == other.outline;
    }

    @Override
    public int hashCode() { return Objects.hash(name, texture, outline); }

    @Override
    public String toString() { return name + "[" + texture + "]"; }
}
