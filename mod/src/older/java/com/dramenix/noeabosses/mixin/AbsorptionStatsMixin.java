/*
 * After StatsData computes melee, max melee or Ki damage, adds the player's stored Majin
 * absorption bonus when a player is present and is Majin. The sum is passed through
 * AbsorptionRules.finite.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AbsorptionRules;
import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dragonminez.common.stats.StatsData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds Majin permanent absorption bonuses to DMZ melee and Ki damage. */
@Mixin(value = StatsData.class, remap = false)
public abstract class AbsorptionStatsMixin {

    /**
     * A single handler covers both melee getters, so the regular and maximum values rise by the
     * same absorptionMelee amount.
     */
    @Inject(method = {"getMeleeDamage", "getMaxMeleeDamage"}, at = @At("RETURN"), cancellable = true, remap = false)
    private void noea$permanentMelee(CallbackInfoReturnable<Double> cir) {
        var stats = (StatsData) (Object) this;
        // Stats without a player, or for non-Majin players, keep the original value.
        if (stats.getPlayer() == null || !MajinAbsorptionService.isMajin(stats)) return;
        var data = MajinAbsorptionService.data(stats.getPlayer());
        // Example: an original 120.0 with absorptionMelee 15.0 gives 135.0 before finite is
        // applied.
        cir.setReturnValue(AbsorptionRules.finite(cir.getReturnValueD() + data.absorptionMelee));
    }

    @Inject(method = "getKiDamage", at = @At("RETURN"), cancellable = true, remap = false)
    private void noea$permanentKi(CallbackInfoReturnable<Double> cir) {
        var stats = (StatsData) (Object) this;
        if (stats.getPlayer() == null || !MajinAbsorptionService.isMajin(stats)) return;
        var data = MajinAbsorptionService.data(stats.getPlayer());
        // Ki damage uses the separate absorptionKi bonus.
        cir.setReturnValue(AbsorptionRules.finite(cir.getReturnValueD() + data.absorptionKi));
    }
}
