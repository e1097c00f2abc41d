package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.PlanetWrapClient;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Lets the planet-wrap client move a render chunk by a horizontal block offset. */
@Mixin(ChunkRenderDispatcher.RenderChunk.class)
public abstract class PlanetWrapRenderChunkMixin implements PlanetWrapClient.Shiftable {
    @Shadow @Final private BlockPos.MutableBlockPos f_112793_;
    @Shadow @Final private BlockPos.MutableBlockPos[] f_112794_;
    @Shadow private AABB f_112785_;
    @Shadow protected abstract boolean m_194419_();

    @Override
    public void noea$shift(int dx, int dz) {
        // Shift the origin, bounds and neighbour positions by the same offset.
        m_194419_();
        this.f_112793_.m_122184_(dx, 0, dz);
        this.f_112785_ = this.f_112785_.m_82386_(dx, 0.0, dz);
        for (BlockPos.MutableBlockPos corner : this.f_112794_) corner.m_122184_(dx, 0, dz);
    }
}
