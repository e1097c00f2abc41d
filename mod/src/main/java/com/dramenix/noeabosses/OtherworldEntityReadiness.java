/*
 * Reports whether every chunk in a square around a centre chunk is loaded to FULL status and also
 * passes the level's m_143319_ check.
 */
package com.dramenix.noeabosses;

import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public final class OtherworldEntityReadiness {
    private OtherworldEntityReadiness() {}

    public static boolean loaded(ServerLevel level, ChunkPos center, int radius) {
        // Radius is limited to 0..2, so at most 5 × 5 = 25 chunks are checked.
        if (radius < 0 || radius > 2) throw new IllegalArgumentException("Unbounded entity readiness radius");
        for (int x = center.f_45578_ - radius; x <= center.f_45578_ + radius; x++) {
            for (int z = center.f_45579_ - radius; z <= center.f_45579_ + radius; z++) {
                LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                // Returns false at the first chunk that is missing, below FULL, or rejected by
                // m_143319_.
                if (chunk == null || !chunk.m_287138_().m_287205_(FullChunkStatus.FULL)
                        || !level.m_143319_(ChunkPos.m_45589_(x, z))) return false;
            }
        }
        return true;
    }
}
