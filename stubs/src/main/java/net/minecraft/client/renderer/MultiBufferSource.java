// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer for each render type; a buffer source keeps the render types its last batch drew
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
        private final List<RenderType> batch = new ArrayList<>();
        private List<RenderType> drawn = List.of();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.f_109904_ = builder;
            this.f_109905_ = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            this.batch.add(renderType);
            return this.f_109905_.getOrDefault(renderType, this.f_109904_);
        }

        /** The render types the last ended batch drew, in order. */
        public List<RenderType> drawn() {
            return this.drawn;
        }

        public VertexConsumer getBuffer(RenderType renderType) {
            return m_6299_(renderType);
        }

        /**
         * Ending the batch only records the render types requested since the last end, unlike the
         * game, which draws and clears each pending buffer.
         */
        public void m_109911_() {
            this.drawn = List.copyOf(this.batch);
            this.batch.clear();
        }

        public void endBatch() {
            m_109911_();
        }

        /**
         * Ending one render type's batch does nothing here.
         */
        public void m_109912_(RenderType renderType) {
        }

        public void endBatch(RenderType renderType) {
            m_109912_(renderType);
        }
    }
}
