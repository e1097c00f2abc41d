package com.dramenix.noeabosses.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class HakaiDeathPrankClientState {
    private static boolean armed;

    private HakaiDeathPrankClientState() {}

    /** Arms the prank and activates it at once if the current screen is a bridge screen. */
    public static void arm() {
        armed = true;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91080_ instanceof HakaiDeathScreenBridge bridge) {
            bridge.noeabosses$activateHakaiPrank();
        }
    }

    /** Returns and clears the one-shot armed flag. */
    public static boolean consume() {
        boolean value = armed;
        armed = false;
        return value;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut ignored) {
        armed = false;
    }
}
