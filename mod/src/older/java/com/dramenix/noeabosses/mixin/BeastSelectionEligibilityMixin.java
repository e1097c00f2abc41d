/*
 * After isSelectableForm decides, turns a false or null result into true when
 * BeastSelectionPolicy.canSelect accepts the group, the form and the "beastforms" skill level. A
 * true result is left as is.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.BeastSelectionPolicy;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets learned Beast forms pass DMZ's form-selection check.
 */
@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class BeastSelectionEligibilityMixin {

    @Inject(method = "isSelectableForm", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noeabosses$allowLearnedBeast(
            StatsData playerData,
            String group,
            String form,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Boolean.TRUE.equals also treats a null result as not selectable, so null goes on to the
        // policy check.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            return;
        }

        // The skill is read only when the original rejected the form; playerData must be non-null
        // at this point.
        int beastSkill = playerData.getSkills().getSkillLevel("beastforms");
        if (BeastSelectionPolicy.canSelect(group, form, beastSkill)) {
            cir.setReturnValue(true);
        }
    }
}
