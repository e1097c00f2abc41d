/*
 * Declares the Fusion Machine block and its item through two DeferredRegisters, whose suppliers
 * run lazily when Forge fills the registries.
 */
package com.dramenix.noeabosses;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registration of the Fusion Machine block and its item. */
public final class FusionExpertContent {
    /**
     * Both registers take effect only once registered on a mod event bus.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "noeabosses");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "noeabosses");

    /**
     * Built lazily, at registration time.
     */
    public static final RegistryObject<Block> FUSION_MACHINE = BLOCKS.register(
            "fusion_machine",
            () -> new FusionMachineBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(4.0F, 12.0F)
                    .m_60918_(SoundType.f_56743_)
                    .m_60999_()));

    /**
     * Shares the path fusion_machine with the block, which is allowed across registries;
     * FUSION_MACHINE.get() works here because Forge registers blocks before items.
     */
    public static final RegistryObject<Item> FUSION_MACHINE_ITEM = ITEMS.register(
            "fusion_machine",
            () -> new BlockItem(FUSION_MACHINE.get(), new Item.Properties()));

    private FusionExpertContent() {}
}
