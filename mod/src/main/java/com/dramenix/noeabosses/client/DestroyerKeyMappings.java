/*
 * Declares one client-only key mapping, key.noeabosses.destroyer_menu, bound by key-symbol code 75
 * in the mod's own category, and hands it to Forge when the mod bus fires
 * RegisterKeyMappingsEvent.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DestroyerKeyMappings {
    /**
     * The same object is registered below, so reads of this field see the registered mapping's
     * state.
     */
    public static final KeyMapping OPEN_DESTROYER_MENU = new KeyMapping(
            "key.noeabosses.destroyer_menu",
            InputConstants.Type.KEYSYM,
            75,
            "key.categories.noeabosses");

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_DESTROYER_MENU);
    }

    private DestroyerKeyMappings() {
    }
}
