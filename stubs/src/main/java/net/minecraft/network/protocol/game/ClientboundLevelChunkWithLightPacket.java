// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: resends a chunk to a client; the stand-in client reads only chat and titles, so it carries nothing
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged,
            BitSet blockChanged) {
    }
}
