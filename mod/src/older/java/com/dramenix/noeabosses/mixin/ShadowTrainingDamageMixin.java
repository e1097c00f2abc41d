/*
 * Gives ShadowDummySafetyEvents the last say on the damage amount produced by Forge's
 * living-damage hook, zeroing it when the guard reports a match.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.ShadowDummySafetyEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Final damage-application safety backstop for training damage. */
@Mixin(value = ForgeHooks.class, remap = false)
public abstract class ShadowTrainingDamageMixin {
    /**
     * At RETURN the guard sees the amount onLivingDamage is about to return, not the damage
     * argument it was called with; a false guard result leaves that amount as is.
     */
    @Inject(method = "onLivingDamage", at = @At("RETURN"), cancellable = true)
    private static void noea$finalTrainingSafety(LivingEntity entity, DamageSource source, float damage,
                                                 CallbackInfoReturnable<Float> callback) {
        if (ShadowDummySafetyEvents.guardTrainingDamage(entity, source, callback.getReturnValueF())) {
            // Zero replaces the amount outright; nothing else about the hit is changed here.
            callback.setReturnValue(0F);
        }
    }

}
