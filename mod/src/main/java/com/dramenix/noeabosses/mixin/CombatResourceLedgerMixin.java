/*
 * Reports every change to stamina and energy in Resources to CombatDiagnostics. A HEAD hook on
 * each setter copies the current field into a unique field. The matching RETURN hook then reports
 * the before and after values, labelled "stamina" or "ki", but only when CombatDiagnostics watches
 * that instance.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.CombatDiagnostics;
import com.dragonminez.common.stats.character.Resources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Resources.class, remap = false)
public abstract class CombatResourceLedgerMixin {

    @Shadow private float currentStamina;
    @Shadow private float currentEnergy;
    /**
     * These scratch copies are written at a setter's HEAD and read at its RETURN, so they hold
     * meaning only between those two points. A nested call to the same setter on one instance
     * would overwrite them.
     */
    @Unique private float noea$staminaBefore;
    @Unique private float noea$energyBefore;

    @Inject(method = "setCurrentStamina", at = @At("HEAD"))
    private void noea$beforeStamina(float value, CallbackInfo ci) {
        this.noea$staminaBefore = this.currentStamina;
    }

    @Inject(method = "setCurrentStamina", at = @At("RETURN"))
    private void noea$afterStamina(float value, CallbackInfo ci) {
        Resources resources = (Resources) (Object) this;
        if (CombatDiagnostics.watches(resources)) {
            // The after value comes from the field, not from the argument, so the log shows what
            // currentStamina actually holds once the setter finishes.
            CombatDiagnostics.resource(resources, "stamina", this.noea$staminaBefore, this.currentStamina);
        }
    }

    @Inject(method = "setCurrentEnergy", at = @At("HEAD"))
    private void noea$beforeEnergy(float value, CallbackInfo ci) {
        this.noea$energyBefore = this.currentEnergy;
    }

    @Inject(method = "setCurrentEnergy", at = @At("RETURN"))
    private void noea$afterEnergy(float value, CallbackInfo ci) {
        Resources resources = (Resources) (Object) this;
        if (CombatDiagnostics.watches(resources)) {
            // Energy is reported under the label "ki", not "energy".
            CombatDiagnostics.resource(resources, "ki", this.noea$energyBefore, this.currentEnergy);
        }
    }
}
