package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.LimitBreakerVisuals;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.common.stats.StatsData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Supplies the SSJ4 fur overlay colour for Limit Breaker and for Daima blue,
 * keeping the overlay target DMZ chose (or full strength when it chose none).
 */
@Mixin(value = DMZSkinLayer.class, remap = false)
public abstract class LimitBreakerSkinMixin {
    @Inject(method = "resolveSsj4Overlay", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noeabosses$limitBreakerFur(
            StatsData stats,
            CallbackInfoReturnable<DMZSkinLayer.Ssj4Overlay> cir) {
        DMZSkinLayer.Ssj4Overlay existing = cir.getReturnValue();
        float target = existing == null ? 1.0F : existing.target();
        if (LimitBreakerVisuals.isActive(stats)) {
            cir.setReturnValue(new DMZSkinLayer.Ssj4Overlay(
                    "ssj4gt", LimitBreakerVisuals.fur(), target));
            return;
        }
        if (LimitBreakerVisuals.isDaimaBlueActive(stats)) {
            // Keeps DMZ's overlay key, falling back to the Daima one when
            // upstream supplied no overlay.
            String key = existing == null ? "ssj4d" : existing.key();
            cir.setReturnValue(new DMZSkinLayer.Ssj4Overlay(
                    key, LimitBreakerVisuals.daimaFur(), target));
        }
    }
}
