/*
 * Hooks the mutant roll so that a player with a created character first goes through the Saiyan
 * birth step, and the normal roll is skipped when the data then counts as Saiyan. The lottery's
 * mutant test also accepts Saiyan data, so both paths treat it alike.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SaiyanAwakeningService;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.util.MutantManager;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MutantManager.class, remap = false)
public abstract class SaiyanBirthMixin {
    @Inject(method = "rollForPlayer", at = @At("HEAD"), cancellable = true)
    private static void noea$birth(ServerPlayer player, StatsData data, CallbackInfo c) {
        // Returns without touching the roll when player or data is null or no character has been
        // created yet, so the original roll runs as usual.
        if (player == null || data == null || !data.getStatus().isHasCreatedCharacter()) return;
        SaiyanAwakeningService.birth(player, data);
        // Birth runs before this check, so any change it makes is seen here; cancelling means
        // rollForPlayer's own body never runs for Saiyan data.
        if (SaiyanAwakeningService.saiyan(data)) c.cancel();
    }
    /**
     * Replaces the isMutant call inside runLottery: Saiyan data reads as mutant there, and for
     * other data the original isMutant answer is kept.
     */
    @Redirect(method="runLottery", at=@At(value="INVOKE",target="Lcom/dragonminez/server/util/MutantManager;isMutant(Lcom/dragonminez/common/stats/StatsData;)Z"))
    private static boolean noea$bornOnly(StatsData d){ return SaiyanAwakeningService.saiyan(d) || MutantManager.isMutant(d); }
    
}
