// Stand-in for Minecraft's chunk source of a level: the level's chunks, ready at once, and its light engine.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.m_6325_(chunkX, chunkZ);
    }

    public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return level.m_6325_(chunkX, chunkZ);
    }

    public boolean m_5563_(int chunkX, int chunkZ) {
        return true;
    }

    public LevelLightEngine m_7827_() {
        return level.m_5518_();
    }
}
