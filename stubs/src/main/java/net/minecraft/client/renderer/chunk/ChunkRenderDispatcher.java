// Stand-in for Minecraft's ChunkRenderDispatcher: the chunk compiler: its render chunks keep their origin and compiled state
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;

public class ChunkRenderDispatcher {
    public class RenderChunk {
        private final BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos(-1, -1, -1);
        private CompiledChunk compiled = CompiledChunk.f_112748_;

        public CompiledChunk m_112835_() {
            return this.compiled;
        }

        public BlockPos m_112839_() {
            return this.origin;
        }
    }

    public static class CompiledChunk {
        public static final CompiledChunk f_112748_ = new CompiledChunk();
    }
}
