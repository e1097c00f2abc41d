/*
 * Wraps every DMZPlayerRenderer.render call. UltraVisualRaceScope.install runs at HEAD and restore
 * runs at RETURN, so the two always come in pairs around the original body. Priority 1500 orders
 * these injections against other mixins on the same class. With require = 1 on both, loading fails
 * if render is not found. A RETURN injection fires only on normal returns, so an exception inside
 * render leaves restore uncalled.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.UltraVisualRaceScope;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Installs the visual race for the duration of a player render and restores
 * the functional race afterwards.
 */
@Mixin(value = DMZPlayerRenderer.class, priority = 1500, remap = false)
public abstract class UltraVisualRaceMixin {

    @Inject(method = "render", at = @At("HEAD"), require = 1, remap = false)
    private void noeabosses$installUltraVisualRace(
            AbstractClientPlayer player,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            CallbackInfo callback) {
        // Install runs before any of render's body, so everything drawn in this call sees the
        // installed race.
        UltraVisualRaceScope.install(player);
    }

    @Inject(method = "render", at = @At("RETURN"), require = 1, remap = false)
    private void noeabosses$restoreFunctionalRace(
            AbstractClientPlayer player,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            CallbackInfo callback) {
        // RETURN matches every return point in render, so each normal exit path restores.
        UltraVisualRaceScope.restore();
    }
}
