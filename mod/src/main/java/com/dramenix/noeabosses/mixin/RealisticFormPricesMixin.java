/*
 * Replaces the form skill TP cost array that a race's character config returns with
 * RealisticProgression.prices. The upstream array is passed in as the base, and the race key is
 * found by a lookup in ConfigManager.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.RealisticProgression;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RaceCharacterConfig.class, remap = false)
public abstract class RealisticFormPricesMixin {
    @Inject(method = "getFormSkillTpCosts", at = @At("RETURN"), cancellable = true)
    private void noea$worldFormPrices(
            final String skill, final CallbackInfoReturnable<Integer[]> callback) {
        // The race key is found by scanning all race configs for the one that is this same
        // instance. If none is found, the upstream array is returned unchanged.
        for (var entry : ConfigManager.getAllRaceCharacters().entrySet()) {
            if (entry.getValue() == (Object) this) {
                callback.setReturnValue(RealisticProgression.prices(
                        entry.getKey(), skill, callback.getReturnValue()));
                return;
            }
        }
    }
}
