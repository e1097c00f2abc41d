/*
 * Post-processes TransformationsHelper.isSelectableForm after it returns. A PostBuuProgression
 * lock always wins and forces false, and a native true is left alone. Only a refused result is
 * checked again, against BeastSelectionPolicy with the player's beastforms skill level.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.BeastSelectionPolicy;
import com.dramenix.noeabosses.PostBuuProgression;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Denies forms locked by post-Buu progression, and otherwise allows beast forms the
 * player's beastforms skill level permits when the native check refused them.
 */
@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class BeastSelectionEligibilityMixin {

    @Inject(method = "isSelectableForm", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noeabosses$allowLearnedBeast(
            StatsData data, String formName, String tier1, CallbackInfoReturnable<Boolean> cir) {
        if (PostBuuProgression.locked(data, formName)) {
            cir.setReturnValue(false);
            return;
        }
        // Boolean.TRUE.equals also accepts a null result, which falls through to the beast check
        // just as false does.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            return;
        }
        // The skill level is read only after the native check has refused the form.
        int beastLevel = data.getSkills().getSkillLevel("beastforms");
        if (BeastSelectionPolicy.canSelect(formName, tier1, beastLevel)) {
            cir.setReturnValue(true);
        }
    }
}
