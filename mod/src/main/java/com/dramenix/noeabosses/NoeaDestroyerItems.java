/*
 * Queues one spawn egg item in a deferred item register for the Destroyer entity type, with two
 * egg colours and default item properties.
 */
package com.dramenix.noeabosses;

import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers Noea's Destroyer spawn egg.
 */
public final class NoeaDestroyerItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "noeabosses");

    /**
     * Passing the RegistryObject, not its value, lets the egg be built before the entity type
     * resolves.
     */
    public static final RegistryObject<Item> NOEA_DESTROYER_SPAWN_EGG =
            ITEMS.register("noea_destroyer_spawn_egg",
                    () -> new ForgeSpawnEggItem(
                            NoeaDestroyerEntities.NOEA_DESTROYER, 0xD7FFF8, 0x0A6F61, new Item.Properties()));

    private NoeaDestroyerItems() {
    }
}
