/*
 * Alters a single double literal inside DragonMineZ's combat flight handler and leaves the rest of
 * its motion logic untouched.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dragonminez.client.flight.CombatFlightHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = CombatFlightHandler.class, remap = false)
public abstract class CombatFlightHoverMixin {
    /** Replaces DragonMineZ's -0.05 passive descent in combat flight with zero. */
    @ModifyConstant(method = "handle", constant = @Constant(doubleValue = -0.05), remap = false)
    private static double noea$removePassiveDescent(double original) {
        // The @Constant has no ordinal, so every -0.05 double literal in handle is replaced. The
        // original value is ignored.
        return 0.0D;
    }
}
