// Stand-in for Minecraft's server light engine: no light is computed, so lighting a chunk completes at once.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    public CompletableFuture<ChunkAccess> m_9353_(ChunkAccess chunk, boolean excludeBlocks) {
        chunk.m_8094_(true);
        return CompletableFuture.completedFuture(chunk);
    }
}
