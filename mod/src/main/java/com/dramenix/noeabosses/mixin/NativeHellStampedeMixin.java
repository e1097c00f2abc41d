/*
 * Filters the result of HellStampedeEvents.findGround. When NativeJanembaHellAdapter lowers the
 * given column and the native search found a position, the result becomes null unless
 * NativeHellStampedePlacement judges it safe.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NativeHellStampedePlacement;
import com.dramenix.noeabosses.NativeJanembaHellAdapter;
import com.dragonminez.server.events.HellStampedeEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Discards unsafe ground positions from findGround when the hell adapter lowers the column. */
@Mixin(value = HellStampedeEvents.class, remap = false)
public abstract class NativeHellStampedeMixin {
    @Inject(method = "findGround", at = @At("RETURN"), cancellable = true, require = 1)
    private static void noea$lowerBody(ServerLevel level, BlockPos column, CallbackInfoReturnable<BlockPos> cir) {
        // lower is called on every return. A null result passes through unchanged, and a column
        // the adapter does not lower keeps the native result even if it is unsafe.
        if (NativeJanembaHellAdapter.lower(level, column) && cir.getReturnValue() != null
                && !NativeHellStampedePlacement.safe(level, cir.getReturnValue()))
            cir.setReturnValue(null);
    }
}
