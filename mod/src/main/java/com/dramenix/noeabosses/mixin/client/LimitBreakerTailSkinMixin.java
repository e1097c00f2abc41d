package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.SaiyanTailColorResolver;
import com.dramenix.noeabosses.client.UltraFusionVisuals;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.stats.StatsData;

import java.util.function.BiConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirects each body layer DMZ gathers: ultra fusions swap the player's own
 * skin for the fusion's default body, and the tail texture takes the shared
 * Saiyan tail colour. Layers without a texture or colour are dropped.
 */
@Mixin(value = SkinGathererProvider.class, remap = false)
public abstract class LimitBreakerTailSkinMixin {
    /** Player and stats of the body pass currently being gathered. */
    @Unique private AbstractClientPlayer noeabosses$bodyPlayer;
    @Unique private StatsData noeabosses$bodyStats;

    @Inject(method = "gatherBodyLayers", at = @At("HEAD"), remap = false)
    private void noeabosses$captureBodyStats(
            AbstractClientPlayer player, StatsData stats, float partialTick,
            BiConsumer<?, ?> consumer, CallbackInfo callback) {
        noeabosses$bodyPlayer = player;
        noeabosses$bodyStats = stats;
    }

    @Redirect(
            method = "gatherBodyLayers",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/function/BiConsumer;accept(Ljava/lang/Object;Ljava/lang/Object;)V"
            ),
            remap = false
    )
    private void noeabosses$recolourVisibleTail(BiConsumer<ResourceLocation, float[]> consumer,
                                                Object texture, Object color) {
        float[] resolvedColor = color instanceof float[] original ? original : null;
        ResourceLocation resolvedTexture = texture instanceof ResourceLocation location ? location : null;

        // An active ultra fusion replaces the player's own skin texture.
        if (resolvedTexture != null && noeabosses$bodyPlayer != null
                && UltraFusionVisuals.active(noeabosses$bodyPlayer)
                && resolvedTexture.equals(noeabosses$bodyPlayer.m_108560_())) {
            resolvedTexture = UltraFusionVisuals.defaultBodyTexture(
                    noeabosses$bodyPlayer, noeabosses$bodyStats);
            resolvedColor = UltraFusionVisuals.defaultBodyTint(
                    noeabosses$bodyPlayer, noeabosses$bodyStats);
        }

        if (resolvedTexture != null && resolvedTexture.m_135815_().endsWith("/tail1.png")) {
            if (noeabosses$bodyPlayer != null
                    && UltraFusionVisuals.ownsAuthoredTail(noeabosses$bodyPlayer)) {
                // The ultra fusion draws its own tail, so this layer is skipped.
                return;
            }
            resolvedColor = SaiyanTailColorResolver.resolve(
                    noeabosses$bodyPlayer, noeabosses$bodyStats, resolvedColor);
        }

        if (resolvedTexture != null && resolvedColor != null) consumer.accept(resolvedTexture, resolvedColor);
    }

    @Inject(method = "gatherBodyLayers", at = @At("RETURN"), remap = false)
    private void noeabosses$releaseBodyStats(
            AbstractClientPlayer player, StatsData stats, float partialTick,
            BiConsumer<?, ?> consumer, CallbackInfo callback) {
        noeabosses$bodyPlayer = null;
        noeabosses$bodyStats = null;
    }
}
