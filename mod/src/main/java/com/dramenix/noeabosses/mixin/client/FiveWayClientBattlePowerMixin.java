/*
 * When it runs on the client, it overrides StatsData's exact battle power with the fusion battle
 * power held in the client view state for that player. The override applies only when that value
 * is positive; otherwise the normal calculation runs.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StatsData.class, remap = false)
public abstract class FiveWayClientBattlePowerMixin {
    @Inject(method = "getBattlePowerExact", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$fiveWayBattlePower(CallbackInfoReturnable<Double> callback) {
        Player player = ((StatsData) (Object) this).getPlayer();
        // Returns early when there is no owning player or the player's level is not client side.
        // Server-side calls therefore always get the native value.
        if (player == null || !player.m_9236_().m_5776_()) return;
        long override = V090ClientState.renderView(player.m_20148_()).fusionBattlePowerOverride;
        // A value of zero or less means no override. For example, 0 lets the native method run,
        // while 1500000 makes it return 1500000.0.
        if (override > 0L) callback.setReturnValue((double) override);
    }
}
