// Stand-in for Minecraft's ChunkRenderDispatcher: the chunk compiler: its render chunks keep their origin, bounds, neighbour origins and compiled state
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class ChunkRenderDispatcher {
    public class RenderChunk {
        private final BlockPos.MutableBlockPos f_112793_ = new BlockPos.MutableBlockPos(-1, -1, -1);
        private final BlockPos.MutableBlockPos[] f_112794_ = new BlockPos.MutableBlockPos[6];
        private AABB f_112785_ = new AABB(-1, -1, -1, 15, 15, 15);
        private CompiledChunk compiled = CompiledChunk.f_112748_;

        public RenderChunk() {
            for (int i = 0; i < f_112794_.length; i++) f_112794_[i] = new BlockPos.MutableBlockPos();
        }

        public CompiledChunk m_112835_() {
            return this.compiled;
        }

        public BlockPos m_112839_() {
            return this.f_112793_;
        }

        /** cancelTasks: cancels the chunk's pending compile tasks and tells whether there were any; the stand-in compiles nothing. */
        protected boolean m_194419_() {
            return false;
        }
    }

    public static class CompiledChunk {
        public static final CompiledChunk f_112748_ = new CompiledChunk();
    }
}
