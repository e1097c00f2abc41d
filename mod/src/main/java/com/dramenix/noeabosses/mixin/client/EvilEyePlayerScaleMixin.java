/*
 * Wraps each DMZ player render in a scaled pose. The HEAD hook pushes and scales by the eye scale
 * times the ultra fusion model fit. The RETURN hook pops, and DmzPlayerRenderPoseGuard keeps the
 * pushes and pops paired for each pose.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.DmzPlayerRenderPoseGuard;
import com.dramenix.noeabosses.client.EvilEyeClientRender;
import com.dramenix.noeabosses.client.PreviewRenderContext;
import com.dramenix.noeabosses.client.UltraFusionVisuals;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Scales the DMZ player render by the Evil Third Eye scale and the ultra fusion model fit. */
@Mixin(value = DMZPlayerRenderer.class, remap = false)
public abstract class EvilEyePlayerScaleMixin {

    @Inject(method = "render", at = @At("HEAD"), remap = false, require = 1)
    private void noea$pushInstalledDemonScale(AbstractClientPlayer player, float yaw, float partialTicks,
            PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo callback) {
        // In preview the scale is 1, but the push still happens so the RETURN pop stays matched.
        // Example: an eye scale of 1.2 and a model fit of 0.9 give 1.08 on every axis.
        boolean preview = DMZSkinLayer.PREVIEW_MODE || PreviewRenderContext.active();
        float scale = preview ? 1.0F
                : EvilEyeClientRender.scale(player) * UltraFusionVisuals.worldModelFit(player);

        pose.m_85836_();
        // Record right after the push so the matching pop only undoes this push.
        DmzPlayerRenderPoseGuard.recordPush(pose);
        pose.m_85841_(scale, scale, scale);
    }

    @Inject(method = "render", at = @At("RETURN"), remap = false, require = 1)
    private void noea$popInstalledDemonScale(AbstractClientPlayer player, float yaw, float partialTicks,
            PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo callback) {
        // Pops only when the guard confirms a recorded push for this pose, so the pop can never
        // remove an entry DMZ pushed itself.
        if (DmzPlayerRenderPoseGuard.releaseOne(pose)) pose.m_85849_();
    }
}
