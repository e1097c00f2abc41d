// Stand-in for Minecraft's growing plant block base: a plain block of that kind.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class GrowingPlantBlock extends Block {
    protected GrowingPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
