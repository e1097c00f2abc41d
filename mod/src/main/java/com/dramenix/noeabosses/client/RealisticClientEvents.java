/*
 * When the client player logs out, calls RealisticProgression.accept with false and 1.0, so the
 * state held there is replaced before the next connection.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.RealisticProgression;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class RealisticClientEvents {
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        RealisticProgression.accept(false, 1.0);
    }
}
