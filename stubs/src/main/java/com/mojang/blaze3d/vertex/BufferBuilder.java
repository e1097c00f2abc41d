// Stand-in for the game's vertex buffer: counts the vertices it takes and drops them
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    /**
     * Neither this nor the end call checks the building flag, while the game's builder throws
     * IllegalStateException on a repeated begin or an unmatched end.
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    public RenderedBuffer m_231175_() {
        this.building = false;
        return new RenderedBuffer(this.mode, this.format, this.vertices);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        this.vertices++;
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }

    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
    }
}
