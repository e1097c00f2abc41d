/*
 * Lets DivineImmortalityEvents change the final damage that Forge's onLivingDamage returns, after
 * the original method has computed it.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.DivineImmortalityEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class ImmortalityDamageMixin {
    // Adjusts the final damage after armor and resistance have reduced the hit.
    @Inject(method = "onLivingDamage",
            at = @At("RETURN"),
            cancellable = true)
    private static void noea$acceptedDamage(LivingEntity target, DamageSource source, float amount,
            CallbackInfoReturnable<Float> result) {
        // Only a changed value is written back, so hits the immortality rules leave alone keep the
        // original return. For example, an unprotected 6.0 stays 6.0.
        float original = result.getReturnValueF();
        float protectedDamage = DivineImmortalityEvents.acceptedDamage(target, source, original);
        if (protectedDamage != original) result.setReturnValue(protectedDamage);
    }
}
