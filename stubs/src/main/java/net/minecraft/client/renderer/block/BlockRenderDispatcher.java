// Stand-in for the game's block renderer: keeps its block models, draws nothing
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    public BlockModelShaper m_110907_() {
        return this.blockModelShaper;
    }
}
