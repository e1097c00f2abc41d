/*
 * Exposes the chunkX, chunkZ and entries fields of each upstream ChunkColumn, so the tournament
 * Build mixin can build its own column from them without changing the record.
 */
package com.dramenix.noeabosses.mixin;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the native column records without rewriting the upstream Build structure. */
@Mixin(targets = "com.dragonminez.server.world.dimension.OtherworldTournamentGrounds$Build$ChunkColumn",
        remap = false)
public interface NativeTournamentColumnAccessor {
    @Accessor("chunkX")
    int noea$chunkX();

    @Accessor("chunkZ")
    int noea$chunkZ();

    @Accessor("entries")
    IntArrayList noea$entries();
}
