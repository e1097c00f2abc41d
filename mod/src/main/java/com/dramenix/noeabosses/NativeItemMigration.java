/*
 * Redirects saved references to a removed dragonminez item onto its replacement when the game
 * reports missing registry mappings. A mapping is remapped only if the replacement is registered
 * under the expected id; otherwise it is failed and an error logged. Other missing dragonminez
 * items are skipped here. Each remap is logged as a JSON receipt.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainItems;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class NativeItemMigration {
    private static final ResourceLocation REMOVED_GETE = new ResourceLocation("dragonminez", "gete_smithing_template");
    private static final ResourceLocation CURRENT_GETE = new ResourceLocation("dragonminez", "pattern_gete");

    @SubscribeEvent
    public static void missingItems(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<Item> mapping :
                event.getMappings(ForgeRegistries.Keys.ITEMS, "dragonminez")) {
            if (!REMOVED_GETE.equals(mapping.getKey())) continue;
            // The presence check comes first because reading an absent registry entry would throw.
            if (!MainItems.PATTERN_GETE.isPresent()) {
                mapping.fail();
                LogUtils.getLogger().error("Cannot preserve removed Gete item: native replacement is not registered");
                continue;
            }
            Item replacement = MainItems.PATTERN_GETE.get();
            // The item's registered name must equal pattern_gete, so a field bound to some other
            // id fails the mapping instead of remapping to it.
            if (!CURRENT_GETE.equals(ForgeRegistries.ITEMS.getKey(replacement))) {
                mapping.fail();
                LogUtils.getLogger().error("Cannot preserve removed Gete item: verified native replacement is unavailable");
                continue;
            }
            mapping.remap(replacement);
            JsonObject receipt = new JsonObject();
            receipt.addProperty("schema", 1);
            receipt.addProperty("migration", "dmz22-gete-authored-replacement");
            receipt.addProperty("source", REMOVED_GETE.toString());
            receipt.addProperty("target", CURRENT_GETE.toString());
            // The receipt keeps the numeric id the save used for the removed item, and its status
            // says only that the remap was requested.
            receipt.addProperty("legacyNumericId", mapping.getId());
            receipt.addProperty("status", "REMAP_REQUESTED");
            LogUtils.getLogger().info("NOEA_ITEM_MIGRATION {}", receipt);
        }
    }

    private NativeItemMigration() {}
}
