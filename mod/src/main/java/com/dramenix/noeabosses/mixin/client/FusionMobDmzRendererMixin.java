/*
 * Gives FusionMobRenderEvents the first chance to draw a DMZ-rendered player, and skips DMZ's own
 * render when that happens. The mixin priority is set to 2000. With require = 1, mixin application
 * fails if the HEAD injection into render cannot be applied, instead of the hook being silently
 * left out.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.DmzPlayerRenderPoseGuard;
import com.dramenix.noeabosses.client.FusionMobRenderEvents;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DMZPlayerRenderer.class, remap = false, priority = 2000)
public abstract class FusionMobDmzRendererMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void noeabosses$renderFusionMob(AbstractClientPlayer player,
                                            float yaw,
                                            float partialTick,
                                            PoseStack poseStack,
                                            MultiBufferSource buffers,
                                            int packedLight,
                                            CallbackInfo ci) {
        if (FusionMobRenderEvents.renderFromDmz(player, yaw, partialTick,
                poseStack, buffers, packedLight)) {
            // A cancelled render does not reach RETURN hooks such as the route-rotation release in
            // FastFlightAuraPlayerMixin. Poses recorded with the guard are therefore unwound here,
            // before cancelling.
            DmzPlayerRenderPoseGuard.unwindForCancellation(poseStack);
            ci.cancel();
        }
    }
}
