// Stand-in for Minecraft's growing plant head block: a plain block of that kind.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class GrowingPlantHeadBlock extends GrowingPlantBlock {
    protected GrowingPlantHeadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
