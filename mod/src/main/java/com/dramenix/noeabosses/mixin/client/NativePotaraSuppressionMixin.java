/*
 * Cancels the DMZ race-parts layer's accessory drawing for any player whose client render view
 * reports Potara fusion recovery. The rest of the layer keeps rendering as usual.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.render.layer.DMZRacePartsLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Hides the native race accessories while a Potara fusion is in recovery. */
@Mixin(value = DMZRacePartsLayer.class, remap = false)
public abstract class NativePotaraSuppressionMixin {
    /**
     * The hook runs at HEAD, so a cancel skips the whole accessory pass. With require = 1, Mixin
     * fails at load instead of silently doing nothing if this signature stops matching.
     */
    @Inject(method = "renderAccessories(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/player/AbstractClientPlayer;Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;Lnet/minecraft/client/renderer/MultiBufferSource;FI)V", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void noeabosses$hideDuplicatePotara(PoseStack poses, AbstractClientPlayer player, BakedGeoModel model,
            MultiBufferSource buffers, float partialTick, int light, CallbackInfo callback) {
        V090Data state = V090ClientState.renderView(player.m_20148_());
        // Putting the literal first keeps a null activeFusionType from throwing. Any other fusion
        // type, or no recovery, leaves the accessories drawn.
        if (state.fusionRecovery && "potara".equals(state.activeFusionType)) callback.cancel();
    }
}
