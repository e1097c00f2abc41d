// Stand-in for the host mod's dragon ball block: a plain block
package com.dragonminez.common.init.block.custom;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DragonBallBlock extends Block {
    public DragonBallBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
