// Stand-in for Minecraft's ClientboundLevelChunkPacketData: a chunk's data for the client; the stand-in renders no chunks, so it carries an empty heightmaps tag and an empty section buffer
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkPacketData {
    private final CompoundTag heightmaps = new CompoundTag();

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
    }

    /** getReadBuffer */
    public FriendlyByteBuf m_195656_() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    /** getHeightmaps */
    public CompoundTag m_195678_() {
        return heightmaps;
    }
}
