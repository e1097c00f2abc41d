// Stand-in for the game's block models: hands out each block's particle sprite
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("textures/atlas/blocks.png");
    private final Map<Block, TextureAtlasSprite> particleIcons = new HashMap<>();

    public TextureAtlasSprite m_110882_(BlockState state) {
        // Sprites here span the whole atlas, not the texture of the model's particle.
        return this.particleIcons.computeIfAbsent(state.m_60734_(),
                block -> new TextureAtlasSprite(BLOCK_ATLAS, new ResourceLocation("block/" + block), 0.0F, 1.0F, 0.0F, 1.0F));
    }
}
