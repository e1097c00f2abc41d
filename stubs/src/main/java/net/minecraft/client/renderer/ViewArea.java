// Stand-in for Minecraft's ViewArea: the level renderer's grid of render chunks, one per section within the render distance, moved to stay around the camera
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.world.level.Level;

public class ViewArea {
    protected final Level f_110839_;
    protected int f_110840_;
    protected int f_110841_;
    protected int f_110842_;
    public ChunkRenderDispatcher.RenderChunk[] f_110843_;

    public ViewArea(ChunkRenderDispatcher dispatcher, Level level, int viewDistance) {
        this.f_110839_ = level;
        this.f_110841_ = viewDistance * 2 + 1;
        this.f_110840_ = level.m_151559_();
        this.f_110842_ = viewDistance * 2 + 1;
        this.f_110843_ = new ChunkRenderDispatcher.RenderChunk[f_110841_ * f_110840_ * f_110842_];
        for (int x = 0; x < f_110841_; x++)
            for (int y = 0; y < f_110840_; y++)
                for (int z = 0; z < f_110842_; z++)
                    f_110843_[(z * f_110840_ + y) * f_110841_ + x] = dispatcher.new RenderChunk(x * 16, level.m_141937_() + y * 16, z * 16);
    }

    /** repositionCamera: each column of the grid takes the place, within the grid's width around the camera, that its index is congruent to. */
    public void m_110850_(double viewEntityX, double viewEntityZ) {
        int cameraX = (int) Math.ceil(viewEntityX);
        int cameraZ = (int) Math.ceil(viewEntityZ);
        int westX = cameraX - 8 - f_110841_ * 8;
        int northZ = cameraZ - 8 - f_110842_ * 8;
        for (int x = 0; x < f_110841_; x++) {
            int originX = westX + Math.floorMod(x * 16 - westX, f_110841_ * 16);
            for (int z = 0; z < f_110842_; z++) {
                int originZ = northZ + Math.floorMod(z * 16 - northZ, f_110842_ * 16);
                for (int y = 0; y < f_110840_; y++) {
                    ChunkRenderDispatcher.RenderChunk chunk = f_110843_[(z * f_110840_ + y) * f_110841_ + x];
                    if (chunk.m_112839_().m_123341_() != originX || chunk.m_112839_().m_123343_() != originZ)
                        chunk.m_112801_(originX, f_110839_.m_141937_() + y * 16, originZ);
                }
            }
        }
    }
}
