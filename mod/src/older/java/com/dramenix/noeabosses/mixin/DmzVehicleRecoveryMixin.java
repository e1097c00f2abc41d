/*
 * Before a space pod or either nimbus handles damage, asks VehicleRecoveryService whether to
 * recover the vehicle for that damage source. If it does, the original damage handling is skipped
 * and the hurt call returns true.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.VehicleRecoveryService;
import com.dragonminez.common.init.entities.BlackNimbusEntity;
import com.dragonminez.common.init.entities.FlyingNimbusEntity;
import com.dragonminez.common.init.entities.SpacePodEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = { SpacePodEntity.class, FlyingNimbusEntity.class, BlackNimbusEntity.class }, remap = false)
public abstract class DmzVehicleRecoveryMixin {
    // require = 1 fails startup if the damage method cannot be found in a target.
    @Inject(method = "m_6469_", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void noeabosses$returnVehicleToBreaker(DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        if (VehicleRecoveryService.recover((Entity) (Object) this, source)) callback.setReturnValue(true);
    }
}
