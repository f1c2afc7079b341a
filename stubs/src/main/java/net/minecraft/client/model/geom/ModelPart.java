// Stand-in for Minecraft's ModelPart (pose, cubes, children, translateAndRotate, vertex output): only what lovsplayer calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() { return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot); }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void render(PoseStack stack, VertexConsumer out, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        stack.pushPose();
        translateAndRotate(stack);
        if (!skipDraw) for (Cube cube : cubes) cube.compile(stack.last(), out, light, overlay, color);
        for (ModelPart child : children.values()) child.render(stack, out, light, overlay, color);
        stack.popPose();
    }

    public void translateAndRotate(PoseStack stack) {
        stack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) stack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) stack.scale(xScale, yScale, zScale);
    }

    public static final class Cube {
        private final Polygon[] polygons;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(int u, int v, float x, float y, float z, float w, float h, float d,
                    float growX, float growY, float growZ, boolean mirror, float texW, float texH, Set<Direction> faces) {
            maxX = x + w;
            maxY = y + h;
            maxZ = z + d;
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            if (mirror) {
                float swap = x1;
                x1 = x0;
                x0 = swap;
            }
            // The eight corners of the box.
            Vertex c0 = new Vertex(x0, y0, z0, 0, 0), c1 = new Vertex(x1, y0, z0, 0, 8);
            Vertex c2 = new Vertex(x1, y1, z0, 8, 8), c3 = new Vertex(x0, y1, z0, 8, 0);
            Vertex c4 = new Vertex(x0, y0, z1, 0, 0), c5 = new Vertex(x1, y0, z1, 0, 8);
            Vertex c6 = new Vertex(x1, y1, z1, 8, 8), c7 = new Vertex(x0, y1, z1, 8, 0);
            float u0 = u, u1 = u + d, u2 = u + d + w, u3 = u + d + w + w, u4 = u + d + w + d, u5 = u + d + w + d + w;
            float v0 = v, v1 = v + d, v2 = v + d + h;
            polygons = new Polygon[faces.size()];
            int i = 0;
            if (faces.contains(Direction.DOWN))
                polygons[i++] = new Polygon(new Vertex[] { c5, c4, c0, c1 }, u1, v0, u2, v1, texW, texH, mirror, 0, -1, 0);
            if (faces.contains(Direction.UP))
                polygons[i++] = new Polygon(new Vertex[] { c2, c3, c7, c6 }, u2, v1, u3, v0, texW, texH, mirror, 0, 1, 0);
            if (faces.contains(Direction.WEST))
                polygons[i++] = new Polygon(new Vertex[] { c0, c4, c7, c3 }, u0, v1, u1, v2, texW, texH, mirror, -1, 0, 0);
            if (faces.contains(Direction.NORTH))
                polygons[i++] = new Polygon(new Vertex[] { c1, c0, c3, c2 }, u1, v1, u2, v2, texW, texH, mirror, 0, 0, -1);
            if (faces.contains(Direction.EAST))
                polygons[i++] = new Polygon(new Vertex[] { c5, c1, c2, c6 }, u2, v1, u4, v2, texW, texH, mirror, 1, 0, 0);
            if (faces.contains(Direction.SOUTH))
                polygons[i++] = new Polygon(new Vertex[] { c4, c5, c6, c7 }, u4, v1, u5, v2, texW, texH, mirror, 0, 0, 1);
        }

        public void compile(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            Matrix4f matrix = pose.pose();
            Vector3f scratch = new Vector3f();
            for (Polygon polygon : polygons) {
                Vector3f n = pose.transformNormal(polygon.normal, scratch);
                float nx = n.x, ny = n.y, nz = n.z;
                for (Vertex vertex : polygon.vertices) {
                    Vector3f p = matrix.transformPosition(vertex.pos.x / 16.0F, vertex.pos.y / 16.0F, vertex.pos.z / 16.0F, scratch);
                    out.addVertex(p.x, p.y, p.z, color, vertex.u, vertex.v, overlay, light, nx, ny, nz);
                }
            }
        }
    }

    public static final class Polygon {
        public final Vertex[] vertices;
        public final Vector3f normal;

        public Polygon(Vertex[] vertices, float u0, float v0, float u1, float v1, float texW, float texH,
                       boolean mirror, float nx, float ny, float nz) {
            this.vertices = vertices;
            vertices[0] = vertices[0].remap(u1 / texW, v0 / texH);
            vertices[1] = vertices[1].remap(u0 / texW, v0 / texH);
            vertices[2] = vertices[2].remap(u0 / texW, v1 / texH);
            vertices[3] = vertices[3].remap(u1 / texW, v1 / texH);
            if (mirror) {
                for (int i = 0; i < vertices.length / 2; i++) {
                    Vertex swap = vertices[i];
                    vertices[i] = vertices[vertices.length - 1 - i];
                    vertices[vertices.length - 1 - i] = swap;
                }
            }
            this.normal = new Vector3f(mirror ? -nx : nx, ny, nz);
        }
    }

    public static final class Vertex {
        public final Vector3f pos;
        public final float u;
        public final float v;

        public Vertex(float x, float y, float z, float u, float v) { this(new Vector3f(x, y, z), u, v); }

        public Vertex(Vector3f pos, float u, float v) {
            this.pos = pos;
            this.u = u;
            this.v = v;
        }

        public Vertex remap(float u, float v) { return new Vertex(pos, u, v); }
    }
}
