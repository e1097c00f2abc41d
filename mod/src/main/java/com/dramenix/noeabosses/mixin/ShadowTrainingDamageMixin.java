/*
 * Hooks the return of ForgeHooks.onLivingDamage so that the final damage figure passes two checks
 * in order. The training guard runs first and may set the damage to zero, then
 * StoryRoamingService.finalDamage decides the value. finalDamage reads the current return value,
 * so it sees the guard's zero rather than the incoming damage.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.ShadowDummySafetyEvents;
import com.dramenix.noeabosses.StoryRoamingService;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the final no-death guard after other damage/post-hit mods run. */
@Mixin(value = ForgeHooks.class, remap = false)
public abstract class ShadowTrainingDamageMixin {
    @Inject(method = "onLivingDamage", at = @At("RETURN"), cancellable = true)
    private static void noea$finalTrainingSafety(LivingEntity victim, DamageSource source, float damage,
                                                 CallbackInfoReturnable<Float> cir) {
        // The guard receives the damage as other hooks left it. When it returns true the value
        // becomes 0 before finalDamage is consulted.
        if (ShadowDummySafetyEvents.guardTrainingDamage(victim, source, cir.getReturnValueF())) {
            cir.setReturnValue(0.0F);
        }
        /* Final authority sees both no-death safety and preserved training damage. */
        cir.setReturnValue(StoryRoamingService.finalDamage(victim, source, cir.getReturnValueF()));
    }
}
