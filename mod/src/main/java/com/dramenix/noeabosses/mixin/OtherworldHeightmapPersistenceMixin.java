/*
 * After Heightmap.setRawData loads saved data, reports a chunk to OtherworldHeightmapRepair as
 * completed when the size of the loaded array matches the repaired case. Only server-side
 * Otherworld chunks qualify, and the level's m_141937_() and m_151558_() values must equal -512
 * and 384.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.HellService;
import com.dramenix.noeabosses.OtherworldCompatibility;
import com.dramenix.noeabosses.OtherworldHeightmapRepair;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Heightmap.class)
@SuppressWarnings("UnusedMixin")
public abstract class OtherworldHeightmapPersistenceMixin {
    @Inject(
            method = "setRawData",
            at = @At("TAIL"),
            require = 1)
    private void noea$saveRebuiltNativeHeightmap(
            final ChunkAccess chunk, final Heightmap.Types type,
            final long[] packed, final CallbackInfo callback) {
        // Any mismatch returns at once: a chunk that is not a LevelChunk, a chunk whose level is
        // not a ServerLevel, another dimension, or other height values.
        if (!(chunk instanceof LevelChunk loaded)
                || !(loaded.m_62953_() instanceof ServerLevel level)
                || !level.m_46472_().equals(HellService.OTHER_WORLD)
                || level.m_141937_() != OtherworldCompatibility.NOEA_MIN_Y
                || level.m_151558_() != OtherworldCompatibility.MAX_Y_EXCLUSIVE) return;

        // At TAIL, setRawData has already applied packed, so m_64239_() here is this heightmap's
        // data after loading.
        Heightmap current = (Heightmap) (Object) this;

        // A 37-long saved array loaded into the 43-long Otherworld heightmap marks the chunk repaired.
        if (packed.length == 37 && current.m_64239_().length == 43) {
            OtherworldHeightmapRepair.completed(loaded);
        }
    }
}
