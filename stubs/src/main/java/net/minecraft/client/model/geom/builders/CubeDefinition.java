// Stand-in for Minecraft's CubeDefinition (one box of a CubeListBuilder): only what lovsplayer needs.
package net.minecraft.client.model.geom.builders;

import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public final class CubeDefinition {
    private final float x, y, z, width, height, depth;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final int u, v;
    private final Set<Direction> faces;

    CubeDefinition(int u, int v, float x, float y, float z, float width, float height, float depth,
                   CubeDeformation grow, boolean mirror, Set<Direction> faces) {
        this.u = u;
        this.v = v;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grow = grow;
        this.mirror = mirror;
        this.faces = faces;
    }

    public ModelPart.Cube bake(int texWidth, int texHeight) {
        // Texture size is passed as given; Minecraft's CubeDefinition first multiplies it by the
        // cube's own texture scale.
        return new ModelPart.Cube(u, v, x, y, z, width, height, depth, grow.growX, grow.growY, grow.growZ,
                mirror, texWidth, texHeight, faces);
    }
}
