// Stand-in for Minecraft's chunk under generation: blocks kept in its own sections.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        super(pos, heightAccessor);
    }
}
