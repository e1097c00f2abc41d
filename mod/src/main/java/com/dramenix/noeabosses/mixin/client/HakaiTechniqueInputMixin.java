/*
 * Replaces the chord-key check inside the technique slot input handler with
 * HakaiReadyClient.nativeSlotDown. That method receives the key mapping and the handler's stats
 * data, and its result is used as the held state.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.HakaiReadyClient;
import com.dragonminez.client.events.ClientStatsEvents;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ClientStatsEvents.class, remap = false)
public abstract class HakaiTechniqueInputMixin {
    @Redirect(method = "handleTechniqueSlotInput",
        at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/client/util/KeyBinds;isChordDown(Lnet/minecraft/client/KeyMapping;)Z"))
    private static boolean noea$holdErasure(KeyMapping mapping, StatsData data, boolean quickCharge) {
        return HakaiReadyClient.nativeSlotDown(mapping, data);
    }
}
