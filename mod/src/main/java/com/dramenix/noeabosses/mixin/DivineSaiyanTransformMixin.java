/*
 * Changes form selection for the divinerose group and for forms DivineSaiyanPolicy forbids. The
 * selectability checks turn false when the policy forbids the group and form, and otherwise turn
 * true for divinerose. With divinerose selected, the next candidate is decided up front:
 * supersaiyanrose when the policy reports ready, else none. Any next form that the policy forbids
 * by name is replaced with null.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.DivineSaiyanPolicy;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig.FormData;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class DivineSaiyanTransformMixin {
    @Inject(method = { "isSelectableForm", "isSelectableStackForm" }, at = @At("RETURN"), cancellable = true)
    private static void noea$identityGate(StatsData s, String g, String f, CallbackInfoReturnable<Boolean> cb) {
        // The forbidden check comes first, so a forbidden divinerose form stays unselectable.
        if (DivineSaiyanPolicy.forbidden(s, g, f)) cb.setReturnValue(false);
        else if ("divinerose".equals(g)) cb.setReturnValue(true);
    }

    @Inject(method = "getNextFormCandidate", at = @At("HEAD"), cancellable = true)
    private static void noea$divineCandidate(StatsData s, CallbackInfoReturnable<FormData> cb) {
        // Cancelling at HEAD skips the original search; a stats object without readiness gets no
        // candidate at all.
        if (s != null && "divinerose".equals(s.getCharacter().getSelectedFormGroup())) cb.setReturnValue(DivineSaiyanPolicy.ready(s) ? ConfigManager.getForm("saiyan", "divinerose", "supersaiyanrose") : null);
    }

    @Inject(method = { "getNextFormCandidate", "getNextAvailableForm", "getNextAvailableStackForm" }, at = @At("RETURN"), cancellable = true)
    private static void noea$rejectGodPath(StatsData s, CallbackInfoReturnable<FormData> cb) {
        // Only the form's name is known here, so an empty group is passed to the policy.
        FormData f = cb.getReturnValue(); if (f != null && DivineSaiyanPolicy.forbidden(s, "", f.getName())) cb.setReturnValue(null);
    }
}
