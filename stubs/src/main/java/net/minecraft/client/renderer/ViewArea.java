// Stand-in for Minecraft's ViewArea: chunk grid of the level renderer
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

public class ViewArea {
    public ChunkRenderDispatcher.RenderChunk[] f_110843_;

    public void m_110850_(double viewEntityX, double viewEntityZ) {
    }
}
