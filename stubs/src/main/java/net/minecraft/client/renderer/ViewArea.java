// Stand-in for Minecraft's ViewArea: chunk grid of the level renderer and its size in chunks
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

public class ViewArea {
    protected int f_110840_;
    protected int f_110841_;
    protected int f_110842_;
    public ChunkRenderDispatcher.RenderChunk[] f_110843_;

    public void m_110850_(double viewEntityX, double viewEntityZ) {
    }
}
