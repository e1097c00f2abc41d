/*
 * Calls PlanetBedService.remember after each ServerPlayer.setRespawnPosition call.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.PlanetBedService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers the player's bed whenever their respawn point is changed.
 */
@Mixin(ServerPlayer.class)
public abstract class PlanetBedSpawnMixin {

	/**
	 * RETURN fires at every return point, after the method's own work, so remember reads the
	 * player's updated state.
	 */
	@Inject(method = "setRespawnPosition", at = @At("RETURN"))
	private void noea$rememberBed(CallbackInfo ci) {
		PlanetBedService.remember((ServerPlayer) (Object) this);
	}
}
