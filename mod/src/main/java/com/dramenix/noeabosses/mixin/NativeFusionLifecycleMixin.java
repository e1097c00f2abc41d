/*
 * Lets FusionLifecycleService take over the end of a fusion. When handleNativeEnd reports that it
 * handled the player, FusionLogic.endFusion is cancelled at its start, so the native restore does
 * not run for that call. Otherwise the native end goes ahead as usual.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.FusionLifecycleService;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.util.FusionLogic;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FusionLogic.class, remap = false)
public abstract class NativeFusionLifecycleMixin {
    @Inject(method = "endFusion", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void noeabosses$restoreOnce(ServerPlayer player, StatsData stats, boolean immediate, CallbackInfo callback) {
        if (FusionLifecycleService.handleNativeEnd(player, immediate)) callback.cancel();
    }
}
