/*
 * Clears GammaClientPacketHandler's cached player data when the client logs out, so entries from
 * one session don't carry into the next.
 */
package com.dramenix.noeabosses.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class GammaClientEvents {
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { GammaClientPacketHandler.clear(); }
    private GammaClientEvents() {}
}
