// Stand-in for Minecraft's ItemBlockRenderTypes: the render layer set for each block and fluid
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class ItemBlockRenderTypes {
    /**
     * Only stored; the game also looks up each block's layer.
     */
    private static final Map<Block, RenderType> TYPE_BY_BLOCK = new HashMap<>();
    private static final Map<Fluid, RenderType> TYPE_BY_FLUID = new HashMap<>();

    private ItemBlockRenderTypes() {
    }

    public static void setRenderLayer(Block block, RenderType type) {
        TYPE_BY_BLOCK.put(block, type);
    }

    public static void setRenderLayer(Fluid fluid, RenderType type) {
        TYPE_BY_FLUID.put(fluid, type);
    }
}
