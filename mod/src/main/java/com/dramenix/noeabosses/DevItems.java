/*
 * Registers plain items under the noeabosses namespace through a DeferredRegister: developer test
 * items plus rose_crystal and immortality_wish. Each field registers a supplier that builds a
 * default Item. Items created through item() are also collected in ALL, which immortality_wish
 * skips by registering on ITEMS directly.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DevItems {
    /**
     * ITEMS and ALL come before every item field because static fields initialize in textual
     * order; moving them lower would leave item() working on a null ITEMS or ALL.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "noeabosses");
    /**
     * Filled by item() during class initialization, in field declaration order; it holds registry
     * handles, not items.
     */
    public static final List<RegistryObject<Item>> ALL = new ArrayList<>();

    public static final RegistryObject<Item> ROSE_CRYSTAL = item("rose_crystal");

    // Developer test items.
    public static final RegistryObject<Item> DEV_UNLOCK_ALL_SKILLS =
            item("dev_unlock_all_skills");
    public static final RegistryObject<Item> DEV_MAX_MASTERY =
            item("dev_max_mastery");
    public static final RegistryObject<Item> DEV_MAX_STATS =
            item("dev_max_stats");
    public static final RegistryObject<Item> DEV_ALIGNMENT_GOOD =
            item("dev_alignment_good");
    public static final RegistryObject<Item> DEV_ALIGNMENT_NEUTRAL =
            item("dev_alignment_neutral");
    public static final RegistryObject<Item> DEV_ALIGNMENT_EVIL =
            item("dev_alignment_evil");
    public static final RegistryObject<Item> DEV_COMPLETE_STORY =
            item("dev_complete_story");
    public static final RegistryObject<Item> DEV_FULL_RESTORE =
            item("dev_full_restore");
    public static final RegistryObject<Item> DEV_EVERYTHING =
            item("dev_everything");
    /**
     * Registered directly on ITEMS, so it is left out of ALL.
     */
    public static final RegistryObject<Item> IMMORTALITY_WISH =
            ITEMS.register("immortality_wish", new BasicItemSupplier());
    public static final RegistryObject<Item> DEV_POWER_SAIYAN_SAGA =
            item("dev_power_saiyan_saga");
    public static final RegistryObject<Item> DEV_POWER_FRIEZA_SAGA =
            item("dev_power_frieza_saga");
    public static final RegistryObject<Item> DEV_POWER_CELL_SAGA =
            item("dev_power_cell_saga");
    public static final RegistryObject<Item> DEV_POWER_BUU_SAGA =
            item("dev_power_buu_saga");
    public static final RegistryObject<Item> DEV_POWER_SUPER =
            item("dev_power_super");
    public static final RegistryObject<Item> DEV_ALL_TECHNIQUES =
            item("dev_all_techniques");

    private DevItems() {}

    private static RegistryObject<Item> item(String name) {
        RegistryObject<Item> item = ITEMS.register(name, new BasicItemSupplier());
        ALL.add(item);
        return item;
    }

    /**
     * Builds a new Item with default Item.Properties each time get is called.
     */
    private static final class BasicItemSupplier implements Supplier<Item> {
        @Override
        public Item get() {
            return new Item(new Item.Properties());
        }
    }
}
