/*
 * Notifies HellService after ITTeleportHelper has finished applying a teleport cooldown to a
 * player.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.HellService;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.ITTeleportHelper;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ITTeleportHelper.class)
public abstract class HellInstantTransmissionMixin {

	/**
	 * TAIL places the call at the method's final return, after the cooldown work. The stats
	 * argument is received but not passed on.
	 */
	@Inject(method = "applyTeleportCooldown", at = @At("TAIL"), remap = false)
	private static void noea$successfulHellExit(ServerPlayer player, StatsData stats, CallbackInfo ci) {
		HellService.instantTransmissionPrepared(player);
	}
}
