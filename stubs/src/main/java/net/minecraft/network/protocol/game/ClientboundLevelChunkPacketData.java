// Stand-in for Minecraft's ClientboundLevelChunkPacketData: a chunk's data for the client, its sections' block states as bytes; heightmaps are not carried (the client works its own out), so their tag is empty
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundLevelChunkPacketData {
    private final CompoundTag heightmaps = new CompoundTag();
    private final byte[] sections;

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        for (LevelChunkSection section : chunk.m_7103_()) section.write(buffer);
        this.sections = ByteBufUtil.getBytes(bytes);
    }

    /** getReadBuffer */
    public FriendlyByteBuf m_195656_() {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(sections));
    }

    /** getHeightmaps */
    public CompoundTag m_195678_() {
        return heightmaps;
    }
}
