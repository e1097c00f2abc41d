/*
 * Hooks the start of melee attack request processing. Any active sonic flight (tier above zero) is
 * stopped first, and then the original processing is cancelled whenever AerialCombatService claims
 * the player's native melee.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AerialCombatService;
import com.dramenix.noeabosses.SonicFlightService;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CombatAttackRequestC2S.class, remap = false)
public abstract class UniverseNativeMeleeMixin {
    @Inject(method = "processAttackRequest", at = @At("HEAD"), cancellable = true)
    private static void noea$ownedMelee(ServerPlayer player,
                                        CombatAttackRequestC2S request, CallbackInfo ci) {
        // This runs even when the attack is cancelled below, so every attack request ends sonic
        // flight.
        if (SonicFlightService.tier(player) > 0) {
            SonicFlightService.stop(player);
        }
        if (AerialCombatService.ownsNativeMelee(player)) {
            ci.cancel();
        }
    }
}
