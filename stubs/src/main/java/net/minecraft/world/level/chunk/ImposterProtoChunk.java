// Stand-in for Minecraft's generation view of a loaded chunk: reads and writes go to the wrapped chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This class forwards no block-entity or height reads; Minecraft's passes them to the wrapped
 * chunk.
 */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.m_7697_(), wrapped.m_62953_());
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk m_62768_() {
        return wrapped;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return wrapped.m_8055_(pos);
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        return allowWrites ? wrapped.m_6978_(pos, state, isMoving) : null;
    }

    @Override
    public LevelChunkSection[] m_7103_() {
        return wrapped.m_7103_();
    }

    @Override
    public LevelChunkSection m_183278_(int index) {
        return wrapped.m_183278_(index);
    }
}
