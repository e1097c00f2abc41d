/*
 * Registers special effects for the noeabosses:beerus_planet dimension during client mod-bus
 * setup. The effects are an overworld instance whose first float field declared in
 * DimensionSpecialEffects is set to NaN through reflection.
 */
package com.dramenix.noeabosses.client;

import java.lang.reflect.Field;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BeerusPlanetClientEffects {
    private BeerusPlanetClientEffects() {}

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        try {
            DimensionSpecialEffects.OverworldEffects effects = new DimensionSpecialEffects.OverworldEffects();
            // Reflection errors are swallowed, so the effects are still registered unchanged if
            // the field cannot be set.
            try {
                // Disables the cloud layer by setting the first float field to NaN.
                for (Field field : DimensionSpecialEffects.class.getDeclaredFields()) {
                    if (field.getType() == float.class) {
                        field.setAccessible(true);
                        field.setFloat(effects, Float.NaN);
                        // Only the first float field found is changed.
                        break;
                    }
                }
            } catch (Throwable ignored) {}

            // Any failure here is ignored, and the dimension then gets no custom effects.
            event.register(new ResourceLocation("noeabosses", "beerus_planet"), effects);
        } catch (Throwable ignored) {
        }
    }
}
