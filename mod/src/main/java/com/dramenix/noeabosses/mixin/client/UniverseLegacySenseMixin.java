/*
 * Forces KiSenseScan.shouldAlert to answer false for every player, target and power value.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dragonminez.client.systems.kisense.KiSenseScan;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Disables DMZ's built-in ki sense alerts. */
@Mixin(value = KiSenseScan.class, remap = false)
public abstract class UniverseLegacySenseMixin {
    /**
     * Setting a return value at HEAD cancels the original method, so none of its own checks run.
     */
    @Inject(method = "shouldAlert", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noea$serverAlerts(Player localPlayer, LivingEntity target, float power, CallbackInfoReturnable<Boolean> callback) {
        callback.setReturnValue(false);
    }
}
