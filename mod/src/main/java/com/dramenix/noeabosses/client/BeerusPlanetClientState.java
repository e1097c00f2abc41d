/*
 * Mirrors a server-sent unlock flag for the Beerus planet onto the local player. apply stores the
 * value, and once a value has arrived the end of every client tick applies the string
 * noeabosses.beerus_planet_unlocked, through m_20049_ when unlocked and m_20137_ otherwise.
 * Logging out forgets the value until the next server sends one.
 */
package com.dramenix.noeabosses.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class BeerusPlanetClientState {
    /**
     * False until the server sends a value; until then the player is left untouched.
     */
    private static boolean authoritative;
    private static boolean unlocked;

    private BeerusPlanetClientState() {}

    public static void apply(boolean unlockedValue) {
        unlocked = unlockedValue;
        authoritative = true;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no player yet, the tick handler applies the value as soon as one exists.
        if (player != null) applyTo(player);
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Reapplying every tick means a newly created player object gets the value too.
        if (event.phase != TickEvent.Phase.END || !authoritative) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) applyTo(player);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops reapplying, so one server's value is never carried over to the next.
        authoritative = false;
        unlocked = false;
    }

    private static void applyTo(LocalPlayer player) {
        if (unlocked) player.m_20049_("noeabosses.beerus_planet_unlocked");
        else player.m_20137_("noeabosses.beerus_planet_unlocked");
    }
}
