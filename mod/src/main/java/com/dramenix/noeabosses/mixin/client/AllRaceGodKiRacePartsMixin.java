/*
 * Runs when resolveBodyColor1 returns. If AllRaceGodKiVisuals reports an override for these stats,
 * the colour DragonMineZ computed is discarded and the God Ki primary colour is returned instead.
 * Otherwise the original result passes through unchanged.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.AllRaceGodKiVisuals;
import com.dragonminez.client.render.layer.DMZRacePartsLayer;
import com.dragonminez.common.stats.StatsData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Uses the God Ki primary body colour for race parts whenever it overrides the biological body. */
@Mixin(value = DMZRacePartsLayer.class, remap = false)
public abstract class AllRaceGodKiRacePartsMixin {
    /**
     * cancellable must be true, or setReturnValue cannot replace the return value at RETURN.
     */
    @Inject(method = "resolveBodyColor1", at = @At("RETURN"), cancellable = true, remap = false)
    private void noeabosses$exactGodKiRaceColour(StatsData stats, CallbackInfoReturnable<float[]> callback) {
        if (AllRaceGodKiVisuals.overridesBiologicalBody(stats)) {
            callback.setReturnValue(AllRaceGodKiVisuals.bodyPrimary(stats));
        }
    }
}
