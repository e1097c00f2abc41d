/*
 * Stops the race parts layer from drawing at an anchor for any player that GammaEvents.isGamma
 * reports. The stats arrive as an argument of renderRacePartsForAnchor, so no capability lookup is
 * needed here, unlike the hair hook. Other players' race parts render unchanged.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.GammaEvents;
import com.dragonminez.client.render.layer.DMZRacePartsLayer;
import com.dragonminez.common.stats.StatsData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

@Mixin(value = DMZRacePartsLayer.class, remap = false)
public abstract class GammaRacePartsMixin {
    @Inject(method = "renderRacePartsForAnchor(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/player/AbstractClientPlayer;Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/dragonminez/common/stats/StatsData;Ljava/lang/String;FIFF)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$hideRaceParts(PoseStack poseStack, AbstractClientPlayer player, BakedGeoModel model, MultiBufferSource bufferSource, StatsData stats, String xmlName, float partialTick, int packedLight, float scale, float bob, CallbackInfo ci) {
        // Cancelling at HEAD skips the entire anchor render, including every bone the original
        // method would have drawn for that anchor.
        if (GammaEvents.isGamma(stats)) {
            ci.cancel();
        }
    }

}
