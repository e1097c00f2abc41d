/*
 * Registers the scan and track key mapping on the mod bus; UniverseSenseClient.tick polls SCAN to
 * open the scan screen.
 */
package com.dramenix.noeabosses.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UniverseSenseKeys {

    /**
     * Key code -1 starts it unbound.
     */
    public static final KeyMapping SCAN = new KeyMapping("key.noeabosses.scan_track", -1,
        "key.categories.noeabosses");
    private UniverseSenseKeys() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) { event.register(SCAN); }
}
