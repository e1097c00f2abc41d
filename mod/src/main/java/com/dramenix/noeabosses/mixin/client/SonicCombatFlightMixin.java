/*
 * Skips the DMZ combat flight handler while a client lunge or sonic flight has taken over.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.CombatLungeClient;
import com.dramenix.noeabosses.client.SonicFlightClient;
import com.dragonminez.client.flight.CombatFlightHandler;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Resets and skips DMZ combat flight handling while a lunge or sonic flight is active. */
@Mixin(value = CombatFlightHandler.class, remap = false)
public abstract class SonicCombatFlightMixin {
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noea$sonic(LocalPlayer player, StatsData data, boolean movementRestricted, CallbackInfo ci) {
        // While a lunge is active, the short-circuit means SonicFlightClient.apply is not called
        // at all. Whenever either check is true, reset runs before the native handler is skipped.
        if (CombatLungeClient.active() || SonicFlightClient.apply(player)) { CombatFlightHandler.reset(); ci.cancel(); }
    }
}
