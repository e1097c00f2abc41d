/*
 * Replaces the fusion-timer read inside FusionStatusHandler.fusionTickHandling. The handler sees
 * zero while FusionLifecycleService owns the player's fusion lifecycle, and the real timer
 * otherwise.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.FusionLifecycleService;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.server.events.players.statuseffect.FusionStatusHandler;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = FusionStatusHandler.class, remap = false)
public abstract class NativeFusionTimerMixin {
    /**
     * After the Status target, the redirect receives the handler's own player and stats arguments,
     * which lets it ask the service about each player. With require = 1, loading fails if the
     * getFusionTimer call is gone.
     */
    @Redirect(method = "fusionTickHandling", at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/stats/character/Status;getFusionTimer()I"), remap = false, require = 1)
    private static int noeabosses$journalTimer(Status status, ServerPlayer player, StatsData stats) {
        // While the integration owns the fusion lifecycle, the native handler sees no remaining timer.
        return FusionLifecycleService.ownsNativeLifecycle(player) ? 0 : status.getFusionTimer();
    }
}
