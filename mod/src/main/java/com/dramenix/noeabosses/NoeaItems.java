/*
 * Declares the mod's items on a Forge deferred register: four spawn eggs, each tied to an entity
 * supplier from NoeaEntities, and one NoeaResolveItem. Each supplier builds its item only when the
 * register fires, and that happens only once ITEMS has been attached to an event bus.
 */
package com.dramenix.noeabosses;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class NoeaItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "noeabosses");

    /**
     * The two hex ints are the egg's base colour and spot colour, in the order ForgeSpawnEggItem's
     * constructor takes them.
     */
    public static final RegistryObject<Item> NOEA_SPAWN_EGG = ITEMS.register("noea_spawn_egg",
            () -> new ForgeSpawnEggItem(NoeaEntities.NOEA, 0x12342E, 0x43EEC3,
                    new Item.Properties()));

    /**
     * NoeaResolveItem is built with EPIC rarity plus two further property settings, unlike the
     * eggs, which use default properties.
     */
    public static final RegistryObject<Item> NOEA_RESOLVE = ITEMS.register("noea_resolve",
            () -> new NoeaResolveItem(new Item.Properties()
                    .m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    public static final RegistryObject<Item> NOEA_FRIEZA_SPAWN_EGG = ITEMS.register(
            "noea_frieza_spawn_egg",
            () -> new ForgeSpawnEggItem(NoeaEntities.NOEA_FRIEZA, 0xC9FFF7,
                    0x43E6C3, new Item.Properties()));

    public static final RegistryObject<Item> NOEA_CELL_SPAWN_EGG = ITEMS.register(
            "noea_cell_spawn_egg",
            () -> new ForgeSpawnEggItem(NoeaEntities.NOEA_CELL, 0xB8FFF1,
                    0x168A76, new Item.Properties()));

    public static final RegistryObject<Item> NOEA_KID_BUU_SPAWN_EGG = ITEMS.register(
            "noea_kid_buu_spawn_egg",
            () -> new ForgeSpawnEggItem(NoeaEntities.NOEA_KID_BUU, 0x8BFFE8,
                    0x0C5F51, new Item.Properties()));

    /**
     * Only holds static registry fields, so no instances are made.
     */
    private NoeaItems() { }
}
