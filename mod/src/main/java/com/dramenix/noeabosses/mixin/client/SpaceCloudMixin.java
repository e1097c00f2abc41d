/*
 * Cancels LevelRenderer.renderClouds at its start whenever the client's current level is the
 * DeepSpaceTravel.SPACE dimension, and leaves every other dimension alone.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.DeepSpaceTravel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses LevelRenderer's cloud pass in the deep-space dimension only. */
@Mixin(LevelRenderer.class)
public abstract class SpaceCloudMixin {
    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
    private void noeabosses$cloudlessSpace(CallbackInfo callback) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level loaded, the check does not cancel and clouds go through the normal
        // path.
        if (level != null && level.m_46472_().equals(DeepSpaceTravel.SPACE)) callback.cancel();
    }
}
