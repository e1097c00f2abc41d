/*
 * Intercepts the static StatsProvider.get at its head and may return a LazyOptional holding
 * substitute StatsData. Candidates are tried in order: staged fusion stats first, then, only
 * inside a preview render, form-forge preview stats, and finally Essential's active preview stats.
 * If none is found, the original provider runs.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.EssentialHairCompatibility;
import com.dramenix.noeabosses.client.FormForgePreview;
import com.dramenix.noeabosses.client.FusionSceneClient;
import com.dramenix.noeabosses.client.PreviewRenderContext;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Substitutes staged fusion stats, or preview stats while a preview renders, for the
 * stats capability. Other capabilities are left untouched.
 */
@Mixin(value = StatsProvider.class, remap = false)
public abstract class EssentialPreviewStatsMixin {
    @Inject(method = "get", at = @At("HEAD"), cancellable = true, remap = false)
    private static <T> void noeabosses$essentialPreviewStats(
            Capability<T> capability,
            Entity entity,
            CallbackInfoReturnable<LazyOptional<T>> callback) {
        if (capability != StatsCapability.INSTANCE) {
            return;
        }

        // Staged fusion stats take priority over previews and apply even outside a preview render.
        StatsData stats = FusionSceneClient.stagedStats(entity);
        if (stats == null && PreviewRenderContext.active()) {
            stats = FormForgePreview.stats(entity);
            if (stats == null) {
                stats = EssentialHairCompatibility.activePreviewStats(entity);
            }
        }
        if (stats == null) {
            return;
        }

        // Copied to an effectively final local so that the supplier lambda can capture it.
        StatsData selected = stats;
        // cast() retypes the optional to the requested type, which holds only because the
        // capability was already matched to the stats capability.
        LazyOptional<T> result = LazyOptional.of(() -> selected).cast();
        callback.setReturnValue(result);
    }
}
