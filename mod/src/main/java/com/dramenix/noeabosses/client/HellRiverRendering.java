/*
 * At client setup, gives the HellRiver source and flowing fluids the RenderType.m_110466_ render
 * layer, queued through enqueueWork so it runs on the main thread after the parallel setup work.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.HellRiver;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HellRiverRendering {
    private HellRiverRendering() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer(HellRiver.SOURCE.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer(HellRiver.FLOWING.get(), RenderType.m_110466_());
        });
    }
}
