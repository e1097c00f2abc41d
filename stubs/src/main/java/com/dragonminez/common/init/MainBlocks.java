// Stand-in for the host mod's block registry: the blocks this add-on names, registered under the host's namespace
package com.dragonminez.common.init;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "dragonminez");

    public static final RegistryObject<Block> OTHERWORLD_CLOUD = BLOCKS.register("otherworld_cloud",
            () -> new Block(BlockBehaviour.Properties.m_284310_()));

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
