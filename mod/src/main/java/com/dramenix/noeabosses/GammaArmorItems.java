/*
 * Registers the Gamma cape items: one shared cape plus one alias ID per palette colour, all built
 * from the same item class. cape() returns the shared item for any colour.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class GammaArmorItems {
    /**
     * Static fields initialise in textual order, so this register must be declared before CAPE and
     * LEGACY_CAPES, which add entries to it.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "noeabosses");

    /** The single cape item used for every colour. */
    public static final RegistryObject<Item> CAPE = ITEMS.register("gamma_cape_visual",
            () -> new GammaArmorItem("gamma_cape_visual"));

    /** Legacy per-colour cape IDs, still registered. */
    private static final List<RegistryObject<Item>> LEGACY_CAPES = registerLegacyCapes();

    private GammaArmorItems() {
    }

    /** Every colour maps to the one cape item. */
    public static Item cape(int colour) { return CAPE.get(); }

    private static List<RegistryObject<Item>> registerLegacyCapes() {
        List<RegistryObject<Item>> aliases = new ArrayList<>();
        for (String colour : GammaPalette.NAMES) {
            // Each iteration declares a fresh id, so each lambda builds an item with its own ID.
            String id = "gamma_cape_" + colour;
            aliases.add(ITEMS.register(id, () -> new GammaArmorItem(id)));
        }
        return List.copyOf(aliases);
    }
}
