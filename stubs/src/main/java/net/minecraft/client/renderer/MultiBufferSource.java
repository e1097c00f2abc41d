// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer for each render type
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    static BufferSource m_109898_(BufferBuilder builder) {
        return m_109900_(new HashMap<>(), builder);
    }

    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder builder) {
        return new BufferSource(builder, fixedBuffers);
    }

    VertexConsumer m_6299_(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.f_109904_ = builder;
            this.f_109905_ = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return this.f_109905_.getOrDefault(renderType, this.f_109904_);
        }

        public VertexConsumer getBuffer(RenderType renderType) {
            return m_6299_(renderType);
        }

        public void m_109911_() {
        }

        public void endBatch() {
            m_109911_();
        }

        public void m_109912_(RenderType renderType) {
        }

        public void endBatch(RenderType renderType) {
            m_109912_(renderType);
        }
    }
}
