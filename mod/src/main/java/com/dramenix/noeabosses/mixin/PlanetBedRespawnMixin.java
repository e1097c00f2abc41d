/*
 * Gives PlanetBedService a chance to drop a destroyed bed record when PlayerList.respawn starts.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.PlanetBedService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Clears the record of a destroyed Planet Bed right before the player respawns.
 */
@Mixin(PlayerList.class)
public abstract class PlanetBedRespawnMixin {

	/**
	 * At HEAD, this finishes before any respawn logic runs. The keepEverything flag is ignored,
	 * and the respawn is never cancelled.
	 */
	@Inject(method = "respawn", at = @At("HEAD"))
	private void noea$validatePlanetBed(ServerPlayer player, boolean keepEverything,
										CallbackInfoReturnable<ServerPlayer> ci) {
		PlanetBedService.invalidateDestroyedBed(player);
	}
}
