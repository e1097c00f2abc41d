/*
 * Shrinks a DMZ player while a candy conversion is under way. At HEAD of render, the pose stack
 * gets an extra pose scaled uniformly by ClientCandyConversionPresentation.scale; at RETURN that
 * pose is taken off again. The unique flag carries whether the HEAD step pushed.
 * DmzPlayerRenderPoseGuard records the push, and the pop happens only if the guard still holds it.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.ClientCandyConversionPresentation;
import com.dramenix.noeabosses.client.DmzPlayerRenderPoseGuard;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DMZPlayerRenderer.class, remap = false)
public abstract class CandyConversionDmzPlayerScaleMixin {
    @Unique
    private boolean noeabosses$candyScalePushed;

    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void noeabosses$pushCandyScale(AbstractClientPlayer player, float entryYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo callback) {
        float scale = ClientCandyConversionPresentation.scale(player, partialTick);
        // Scales of 0.999 or more count as full size, so no pose is pushed and the flag stays
        // false.
        if (scale >= 0.999f) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85841_(scale, scale, scale);
        DmzPlayerRenderPoseGuard.recordPush(poseStack);
        noeabosses$candyScalePushed = true;
    }

    @Inject(method = "render", at = @At("RETURN"), remap = false)
    private void noeabosses$popCandyScale(AbstractClientPlayer player, float entryYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo callback) {
        if (!noeabosses$candyScalePushed) {
            return;
        }
        // Popping only when releaseOne returns true keeps the stack in step with what the guard
        // recorded; the flag is cleared either way.
        if (DmzPlayerRenderPoseGuard.releaseOne(poseStack)) {
            poseStack.m_85849_();
        }
        noeabosses$candyScalePushed = false;
    }
}
