/*
 * Exposes LevelChunk's postLoad processor field through a getter, so other code can read a chunk's
 * deferred post-load step.
 */
package com.dramenix.noeabosses.mixin;

import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelChunk.class)
public interface LevelChunkPostLoadAccessor
{
    @Accessor("postLoad") LevelChunk.PostLoadProcessor noea$getDeferredPostLoad();
}
