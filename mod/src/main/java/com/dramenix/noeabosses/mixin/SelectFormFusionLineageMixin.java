/*
 * Runs before the body of the form-selection packet's handler lambda. The fusion policy prepares
 * the selection first, and a hint follows when a non-stack choice is blocked by Saiyan awakening.
 * Nothing is cancelled, so the original selection still runs after both steps.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.FusionUnifiedFormPolicy;
import com.dramenix.noeabosses.SaiyanAwakeningService;
import com.dragonminez.common.network.C2S.SelectFormC2S;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SelectFormC2S.class, remap = false)
public abstract class SelectFormFusionLineageMixin {
    /**
     * Shadowed packet fields give the injected code the requested group, form and stack flag.
     */
    @Shadow @Final private String group;
    @Shadow @Final private String form;
    @Shadow @Final private boolean stack;

    @Inject(method = "lambda$handle$0", at = @At("HEAD"), remap = false)
    private void noeabosses$resolveCommittedFusionRace(ServerPlayer player, StatsData stats, CallbackInfo callback) {
        FusionUnifiedFormPolicy.prepareSelection(player, stats, this.group, this.form, this.stack);
        // Stack selections skip the awakening check, so only plain forms can trigger the hint, and
        // the check always sees the state left by prepareSelection.
        if (!this.stack && SaiyanAwakeningService.blocked(stats, this.group, this.form))
            SaiyanAwakeningService.hint(player, this.form);
    }
}
