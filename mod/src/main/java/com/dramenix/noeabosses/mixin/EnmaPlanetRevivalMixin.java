/*
 * Changes where a player revived from Enma is sent. Players whose m_8963_ dimension is
 * PLANET_SURFACE are revived at their bed through PlanetBedService, and everyone else goes through
 * DMZ's usual teleport.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.PlanetBedService;
import com.dragonminez.server.util.BabaReviveService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BabaReviveService.class, remap = false)
public abstract class EnmaPlanetRevivalMixin {

    /**
     * Replaces only the teleportToLivingWorld call inside handleEnmaReturn, and require = 1 makes
     * loading fail if that call is not found. Falling through to the original static call keeps
     * the default for every other dimension.
     */
    @Redirect(
            method = "handleEnmaReturn",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/server/util/BabaReviveService;teleportToLivingWorld(Lnet/minecraft/server/level/ServerPlayer;)V"),
            require = 1)
    private static void noea$reviveAtRealBed(ServerPlayer player) {
        if (player.m_8963_().equals(DeepSpaceTravel.PLANET_SURFACE)) {
            PlanetBedService.reviveAtSpawn(player);
            return;
        }
        BabaReviveService.teleportToLivingWorld(player);
    }
}
