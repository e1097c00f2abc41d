/*
 * Clears client-side grab, combat and effect state when a client level unloads or the player logs
 * out, so nothing carries into the next world.
 */
package com.dramenix.noeabosses.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class ClientSessionCleanup {
    private ClientSessionCleanup() {
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Handles only levels that pass m_5776_, clearing just world-scoped state.
        if (event.getLevel().m_5776_()) clearWorld();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout also clears the combat ability and destroyer appearance state, which survive a
        // level change but not the end of a session.
        clearWorld();
        ClientCombatAbilityState.clear();
        DestroyerAppearanceClientState.clear();
    }

    private static void clearWorld() {
        ClientCloseRangeCombatState.clear();
        ClientGrabState.clear();
        FastFlightAuraEvents.reset();
        SuperDashCameraController.reset();
        CombatAccentVisuals.reset();
    }
}
