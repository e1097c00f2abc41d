// Stand-in for Minecraft's ChunkRenderDispatcher: the chunk compiler: its render chunks keep their origin, bounds, neighbour origins and compiled state; nothing is compiled
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

        public RenderChunk(int x, int y, int z) {
            this();
            m_112801_(x, y, z);
        }

        /** setOrigin: the section it draws, its bounds and the origins of its six neighbours. */
        public void m_112801_(int x, int y, int z) {
            m_194419_();
            this.f_112793_.m_122178_(x, y, z);
            this.f_112785_ = new AABB(x, y, z, x + 16, y + 16, z + 16);
            for (Direction direction : Direction.values()) this.f_112794_[direction.ordinal()].m_122178_(x + direction.m_122429_() * 16, y + direction.m_122430_() * 16, z + direction.m_122431_() * 16);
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
