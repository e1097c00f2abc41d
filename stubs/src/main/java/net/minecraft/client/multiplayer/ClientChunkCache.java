// Stand-in for Minecraft's ClientChunkCache: the client's chunk source: keeps its view centre; chunks come from the level, with the blocks the chunk packets bring
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private int viewCenterX;
    private int viewCenterZ;

    public ClientChunkCache(ClientLevel level) {
        super(level);
        this.level = level;
    }

    public void m_104459_(int x, int z) {
        this.viewCenterX = x;
        this.viewCenterZ = z;
    }

    /** replaceWithPacketData: the chunk at the position takes the blocks the packet carries. */
    public LevelChunk m_194116_(int x, int z, FriendlyByteBuf buffer, CompoundTag tag, Consumer<?> consumer) {
        LevelChunk chunk = this.level.m_6325_(x, z);
        chunk.replaceWithPacketData(buffer);
        return chunk;
    }

    @Override
    public LevelChunk m_7587_(int x, int z, ChunkStatus requiredStatus, boolean load) {
        return this.level.m_6325_(x, z);
    }
}
