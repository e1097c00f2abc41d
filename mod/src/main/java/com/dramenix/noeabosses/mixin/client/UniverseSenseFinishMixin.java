/*
 * Calls UniverseSenseRenderer.finish each time the game renderer completes renderLevel.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.UniverseSenseRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class UniverseSenseFinishMixin {
    /**
     * Injected at RETURN, so finish runs after the level has been drawn in that call, with no
     * condition on whether anything was sensed.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void noea$senseWorld(float partialTicks, long nanoTime, PoseStack poseStack, CallbackInfo callback) {
        UniverseSenseRenderer.finish();
    }
}
