// Stand-in for Minecraft's MultiBufferSource, with a BufferSource whose consumers count vertices: only what lovsplayer calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** The host's buffer source: one counting consumer per render type. */
    class BufferSource implements MultiBufferSource {
        public final Map<RenderType, Counter> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) { return buffers.computeIfAbsent(type, t -> new Counter()); }

        /** Vertices drawn through every render type since the last endBatch. */
        public int vertices() { return buffers.values().stream().mapToInt(c -> c.vertices).sum(); }

        public void endBatch() { buffers.clear(); }
    }

    /** Counts the vertices it is given; the attributes are dropped. */
    class Counter implements VertexConsumer {
        public int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }

        @Override public VertexConsumer setUv(float u, float v) { return this; }

        @Override public VertexConsumer setUv1(int u, int v) { return this; }

        @Override public VertexConsumer setUv2(int u, int v) { return this; }

        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
