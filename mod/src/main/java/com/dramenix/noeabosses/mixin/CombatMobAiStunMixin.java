/*
 * Cancels Mob.serverAiStep at its start for any mob that StepVanishService reports as
 * action-locked, so none of that step's code runs for the mob that tick.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.StepVanishService;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class CombatMobAiStunMixin {

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void noea$stunGoals(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        if (StepVanishService.actionLocked(mob)) {
            // This call runs on every locked tick before the cancel, so it still happens even
            // though the rest of the step is skipped.
            mob.m_21573_().m_26573_();
            ci.cancel();
        }
    }
}
