/*
 * Gives PowerUpShockwaveService a look at the player immediately before and after each action
 * handled by ExecuteActionC2S's handler lambda.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.PowerUpShockwaveService;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ExecuteActionC2S.class, remap = false)
public abstract class InstantPowerUpShockwaveMixin {

    /**
     * Both hooks call the same method, and require = 1 makes loading fail if the lambda is not
     * found. RETURN covers every normal return but not an exception.
     */
    @Inject(method = {"lambda$handle$0"}, at = @At("HEAD"), require = 1)
    private void noea$beforeAction(ServerPlayer player, StatsData stats, CallbackInfo callback) {
        PowerUpShockwaveService.observe(player);
    }

    @Inject(method = {"lambda$handle$0"}, at = @At("RETURN"), require = 1)
    private void noea$afterAction(ServerPlayer player, StatsData stats, CallbackInfo callback) {
        PowerUpShockwaveService.observe(player);
    }
}
