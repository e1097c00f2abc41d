// Stand-in for Minecraft's RenderBuffers: buffer sources
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
    /**
     * All render types share one builder here; the game keeps buffers per type.
     */
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));
    private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));

    public MultiBufferSource.BufferSource m_110104_() {
        return this.bufferSource;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return m_110104_();
    }
}
