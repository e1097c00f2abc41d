/*
 * Wraps DMZPlayerRenderer.render to draw dodge afterimages and pose the player for a dodge. At the
 * head it re-renders the player once per trail sample, each with its own offset, lean, yaw and
 * alpha-carrying buffer source. It then pushes the third-person dodge pose for the real draw, and
 * the return hook pops that pose when the guard releases it. Two per-renderer flags stop the
 * nested afterimage renders from re-entering this logic and pair each push with one pop.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.ClientDodgePresentation;
import com.dramenix.noeabosses.client.DmzPlayerRenderPoseGuard;
import com.dramenix.noeabosses.client.DodgeAfterimageBufferSource;
import com.dramenix.noeabosses.client.ShaderPackCompatibility;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Renders dodge afterimages and applies the third-person dodge pose around the player renderer. */
@Mixin(value = DMZPlayerRenderer.class, remap = false)
public abstract class DodgePlayerRenderMixin {
    /**
     * True from a successful dodge-pose push at the head until the return hook handles it, so the
     * return hook knows a pop is owed.
     */
    @Unique
    private boolean noeabosses$dodgePosePushed;
    /**
     * Set while the afterimage renders call back into render, so both hooks skip those nested
     * calls instead of spawning more afterimages or pushing extra poses.
     */
    @Unique
    private boolean noeabosses$afterimagePass;

    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void noeabosses$pushDodge(
            AbstractClientPlayer player, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            CallbackInfo callback) {
        if (noeabosses$afterimagePass) return;
        List<ClientDodgePresentation.AfterimageSample> trail =
                ClientDodgePresentation.afterimageTrail(player, partialTick);
        // Afterimages are skipped when the trail is empty or when a shader-pack shadow pass is
        // running.
        if (!trail.isEmpty() && !ShaderPackCompatibility.shadowPass()) {
            noeabosses$afterimagePass = true;
            try {
                DMZPlayerRenderer renderer =
                        (DMZPlayerRenderer) (Object) this;
                for (ClientDodgePresentation.AfterimageSample sample : trail) {
                    // Each sample's transforms sit inside their own push and pop, so offsets don't
                    // build up across samples or leak into the main render.
                    poseStack.m_85836_();
                    try {
                        poseStack.m_85837_(
                                sample.sideDistance(), sample.rise(), 0.0);
                        poseStack.m_252781_(Axis.f_252403_.m_252977_(sample.lean()));
                        poseStack.m_252781_(Axis.f_252436_.m_252977_(sample.yaw()));
                        // This nested call re-enters both hooks, which return at once because
                        // afterimagePass is set.
                        renderer.render(player, yaw, partialTick, poseStack,
                                new DodgeAfterimageBufferSource(buffers, sample.alpha()),
                                packedLight);
                    } finally {
                        poseStack.m_85849_();
                    }
                }
            } finally {
                // Clearing the flag in finally means a throwing nested render cannot leave every
                // later render skipping the dodge hooks.
                noeabosses$afterimagePass = false;
            }
        }
        noeabosses$dodgePosePushed = ClientDodgePresentation.pushThirdPerson(
                player, poseStack, partialTick);
        // The push is recorded with the guard so that the return hook can confirm it is still
        // there before popping.
        if (noeabosses$dodgePosePushed) {
            DmzPlayerRenderPoseGuard.recordPush(poseStack);
        }
    }

    @Inject(method = "render", at = @At("RETURN"), remap = false)
    private void noeabosses$popDodge(
            AbstractClientPlayer player, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            CallbackInfo callback) {
        if (noeabosses$afterimagePass) return;
        if (noeabosses$dodgePosePushed) {
            // Pops only when the guard releases a recorded push for this stack. The flag is
            // cleared either way, so a push that was already handled is not popped twice on a
            // later frame.
            if (DmzPlayerRenderPoseGuard.releaseOne(poseStack)) {
                poseStack.m_85849_();
            }
            noeabosses$dodgePosePushed = false;
        }
    }
}
