/*
 * Intercepts damage to DMZ vehicle entities so that a hit can hand the vehicle back through
 * VehicleRecoveryService instead of damaging it.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.VehicleRecoveryService;
import com.dragonminez.common.init.entities.vehicle.VehicleEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VehicleEntity.class, remap = false)
public abstract class DmzVehicleRecoveryMixin {

    @Inject(method = {"hurt", "m_6469_"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1)
    private void noeabosses$returnVehicleToBreaker(DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> callback) {
        // A recovered vehicle skips the normal damage handling.
        if (VehicleRecoveryService.recover((Entity) (Object) this, source))
            callback.setReturnValue(true);
    }
}
