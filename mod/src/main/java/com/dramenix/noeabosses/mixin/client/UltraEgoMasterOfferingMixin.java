/*
 * Post-filters the skill list that MastersSkillsScreen builds for its master. UltraEgoUnlockPolicy
 * decides what stays, based on masterName, the original list and whether the Ultra Ego questline
 * is complete according to the client copy of V095ClientDestroyerState.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.UltraEgoUnlockPolicy;
import com.dramenix.noeabosses.client.V095ClientDestroyerState;
import com.dragonminez.client.gui.MastersSkillsScreen;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MastersSkillsScreen.class, remap = false)
public abstract class UltraEgoMasterOfferingMixin {

    @Shadow @Final private String masterName;

    @Inject(method = "getMasterSkills", at = @At("RETURN"), cancellable = true, remap = false)
    private void noeabosses$gateUltraEgoOffering(CallbackInfoReturnable<List<String>> callback) {
        List<String> security = callback.getReturnValue();
        // A null list is passed through untouched, and the policy is never consulted.
        if (security == null) return;
        V095ClientDestroyerState.View state = V095ClientDestroyerState.current();
        // Until the client state has been received, complete is false whatever rank and trials
        // mask hold. The list is then filtered as if the questline were unfinished.
        boolean complete = state.received()
            && UltraEgoUnlockPolicy.questlineComplete(state.rank(), state.trialsMask());
        callback.setReturnValue(
            UltraEgoUnlockPolicy.filterMasterOffering(masterName, security, complete));
    }
}
