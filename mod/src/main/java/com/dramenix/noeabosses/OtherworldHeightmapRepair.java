/*
 * Tracks chunks whose heightmap repair has finished so that a normal save writes the loaded chunk
 * itself rather than its ImposterProtoChunk wrapper. completed marks a chunk. forNormalSave then
 * swaps the wrapper for it. normalSaveResult clears the mark once a save is queued. All methods
 * synchronize on the class because they share one set.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.mixin.LevelChunkPostLoadAccessor;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;

public final class OtherworldHeightmapRepair {
    /**
     * Weak keys keep a chunk in this set from holding it in memory after it unloads.
     */
    private static final Set<LevelChunk> REPAIRED = Collections.newSetFromMap(new WeakHashMap<>());

    private OtherworldHeightmapRepair() {}

    public static synchronized void completed(LevelChunk chunk) {
        REPAIRED.add(chunk);
        chunk.m_8092_(true);
    }

    // Saves a repaired chunk directly instead of its proto wrapper, unless its post-load is still pending.
    public static synchronized ChunkAccess forNormalSave(ChunkAccess original) {
        LevelChunk loaded = original instanceof ImposterProtoChunk wrapper ? wrapper.m_62768_()
                : original instanceof LevelChunk chunk ? chunk : null;
        // Chunks that were never marked pass through unchanged.
        if (loaded == null || !REPAIRED.contains(loaded)) return original;
        if (((LevelChunkPostLoadAccessor) loaded).noea$getDeferredPostLoad() != null) return original;
        loaded.m_8092_(true);
        return loaded;
    }

    public static synchronized void normalSaveResult(ChunkAccess original, boolean queued) {
        // An unqueued save leaves the mark in place, so the next save tries the swap again.
        if (!queued) return;
        LevelChunk loaded = original instanceof ImposterProtoChunk wrapper ? wrapper.m_62768_()
                : original instanceof LevelChunk chunk ? chunk : null;
        if (loaded != null) REPAIRED.remove(loaded);
    }
}
