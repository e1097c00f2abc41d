/*
 * Puts FusionUnifiedFormMenu in front of three static list builders in RadialForms: superForms,
 * moreForms and stackForms. Each handler first asks for a replacement list built from the same
 * StatsData. A non-null list becomes the result and the original builder is skipped; null lets the
 * original run. The handlers are static because the methods they target are static.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.FusionUnifiedFormMenu;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.RadialForms;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RadialForms.class, remap = false)
public abstract class UnifiedFusionRadialFormsMixin {

    @Inject(method = "superForms", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$unifySuperForms(StatsData data, CallbackInfoReturnable<List<RadialNode>> callback) {
        // Only null means "no replacement". An empty list still replaces the result and cancels
        // the original.
        List<RadialNode> replacement = FusionUnifiedFormMenu.superForms(data);
        if (replacement != null) {
            callback.setReturnValue(replacement);
        }
    }

    @Inject(method = "moreForms", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$unifyMoreForms(StatsData data, CallbackInfoReturnable<List<RadialNode>> callback) {
        // Follows the same rule as superForms: a non-null list wins, and null falls through.
        List<RadialNode> replacement = FusionUnifiedFormMenu.moreForms(data);
        if (replacement != null) {
            callback.setReturnValue(replacement);
        }
    }

    @Inject(method = "stackForms", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$unifyStackForms(StatsData data, CallbackInfoReturnable<List<RadialNode>> callback) {
        // Follows the same rule for stacked forms; the original runs only when the menu returns
        // null.
        List<RadialNode> replacement = FusionUnifiedFormMenu.stackForms(data);
        if (replacement != null) {
            callback.setReturnValue(replacement);
        }
    }
}
