/*
 * Adds a player's stored absorption bonuses to the melee and ki damage StatsData returns, after
 * the original method finishes. Both hooks follow one pattern. They skip when there is no player
 * or AbsorptionCoexistence reports the addon's effects inactive. Otherwise they add the bonus from
 * MajinAbsorptionService to the result and pass the sum through AbsorptionRules.finite.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AbsorptionCoexistence;
import com.dramenix.noeabosses.AbsorptionRules;
import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dragonminez.common.stats.StatsData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StatsData.class, remap = false)
public abstract class AbsorptionStatsMixin {

    /**
     * One handler covers getMeleeDamage and getMaxMeleeDamage, so the current and maximum melee
     * values both get the same absorptionMelee bonus.
     */
    @Inject(method = {"getMeleeDamage", "getMaxMeleeDamage"}, at = @At("RETURN"), cancellable = true, remap = false)
    private void noea$permanentMelee(CallbackInfoReturnable<Double> cir) {
        StatsData stats = (StatsData) (Object) this;
        // The null check must come first because MajinAbsorptionService.data is called with
        // getPlayer().
        if (stats.getPlayer() == null || !AbsorptionCoexistence.noeaEffectsActive(stats)) {
            return;
        }
        cir.setReturnValue(AbsorptionRules.finite(cir.getReturnValueD()
                + MajinAbsorptionService.data(stats.getPlayer()).absorptionMelee));
    }

    @Inject(method = "getKiDamage", at = @At("RETURN"), cancellable = true, remap = false)
    private void noea$permanentKi(CallbackInfoReturnable<Double> cir) {
        StatsData stats = (StatsData) (Object) this;
        if (stats.getPlayer() == null || !AbsorptionCoexistence.noeaEffectsActive(stats)) {
            return;
        }
        cir.setReturnValue(AbsorptionRules.finite(cir.getReturnValueD()
                + MajinAbsorptionService.data(stats.getPlayer()).absorptionKi));
    }
}
