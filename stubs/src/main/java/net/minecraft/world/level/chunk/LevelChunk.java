// Stand-in for Minecraft's loaded chunk of a level: the chunk's blocks, the block entities its blocks make, and the Forge capabilities attached to it, saved and read back with it.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public class LevelChunk extends ChunkAccess implements ICapabilityProvider {
    private final Level level;
    /** The step a chunk read from disk runs once it is in its level; chunks of the stand-in are made, not read, so it stays null. */
    private LevelChunk.PostLoadProcessor f_196849_;
    private final CapabilityProvider<LevelChunk> capabilities = new CapabilityProvider<>(LevelChunk.class) {
        @Override
        protected LevelChunk self() {
            return LevelChunk.this;
        }
    };

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level m_62953_() {
        return level;
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return f_187610_;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        return capabilities.getCapability(capability, side);
    }

    public CompoundTag writeCapsToNBT() {
        return capabilities.serializeCaps();
    }

    public void readCapsFromNBT(CompoundTag tag) {
        capabilities.deserializeCaps(tag);
    }

    /** replaceWithPacketData: the blocks the chunk packet carries, in place of those held here; the heightmaps follow them. */
    public void replaceWithPacketData(FriendlyByteBuf buffer) {
        for (LevelChunkSection section : f_187612_) section.read(buffer);
        Heightmap.m_64256_(this, Set.copyOf(f_187608_.keySet()));
    }

    public FullChunkStatus m_287138_() {
        return FullChunkStatus.ENTITY_TICKING;
    }

    public void m_284190_() {
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState previous = super.m_6978_(pos, state, isMoving);
        if (previous == null) return null;
        BlockPos key = pos.m_7949_();
        BlockEntity existing = f_187610_.get(key);
        if (existing != null && (previous.m_60734_() != state.m_60734_() || !(state.m_60734_() instanceof EntityBlock))) {
            m_8114_(key);
            existing = null;
        }
        if (existing != null) {
            existing.m_155250_(state);
        } else if (state.m_60734_() instanceof EntityBlock block) {
            BlockEntity created = block.m_142194_(key, state);
            if (created != null) {
                created.m_142339_(level);
                m_142169_(created);
            }
        }
        return previous;
    }

    @Override
    public void m_142169_(BlockEntity blockEntity) {
        blockEntity.m_142339_(level);
        blockEntity.m_6339_();
        BlockEntity previous = f_187610_.get(blockEntity.m_58899_());
        if (previous != null && previous != blockEntity) previous.m_7651_();
        super.m_142169_(blockEntity);
    }

    @FunctionalInterface
    public interface PostLoadProcessor {
        void m_196865_(LevelChunk chunk);
    }
}
