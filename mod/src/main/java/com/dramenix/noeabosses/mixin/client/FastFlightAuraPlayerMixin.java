/*
 * Lets the DMZ player renderer's render method tilt the body along a dash route and draw the
 * fast-flight aura. At entry it asks SuperDashRenderTransform to push a rotation onto the pose
 * stack, and if one was pushed it records that push with DmzPlayerRenderPoseGuard. After each
 * popPose call inside render it draws the attached aura. At return it pops the rotation only while
 * the guard still holds the recorded push, so the push and pop stay paired.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.DmzPlayerRenderPoseGuard;
import com.dramenix.noeabosses.client.FastFlightAuraRenderer;
import com.dramenix.noeabosses.client.SuperDashRenderTransform;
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
public abstract class FastFlightAuraPlayerMixin {

    /**
     * Carries the push result from the HEAD hook to the RETURN hook of the same render call, and
     * is cleared again at return.
     */
    @Unique
    private boolean noeabosses$routeRotationPushed;

    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void noeabosses$bankAlongDashRoute(AbstractClientPlayer player, float rotationYaw, float partialTicks,
                                               PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                               CallbackInfo ci) {
        noeabosses$routeRotationPushed = SuperDashRenderTransform.push(player, poseStack);
        // Recorded only when a pose was really pushed. The guard then knows about it even if
        // render is cancelled, and a cancelled render skips the RETURN hook below.
        if (noeabosses$routeRotationPushed) DmzPlayerRenderPoseGuard.recordPush(poseStack);
    }

    @Inject(method = "render",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V",
                    shift = At.Shift.AFTER, remap = true),
            remap = false)
    private void noeabosses$renderFlightAura(AbstractClientPlayer player, float rotationYaw, float partialTicks,
                                             PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                             CallbackInfo ci) {
        // Runs after the renderer's own popPose, so the aura is drawn with the pose left once that
        // transform has been removed.
        FastFlightAuraRenderer.renderAttached(player, poseStack, buffer);
    }

    @Inject(method = "render", at = @At("RETURN"), remap = false)
    private void noeabosses$releaseDashRouteRotation(AbstractClientPlayer player, float rotationYaw,
                                                     float partialTicks, PoseStack poseStack,
                                                     MultiBufferSource buffer, int packedLight,
                                                     CallbackInfo ci) {
        if (noeabosses$routeRotationPushed) {
            // The pop happens only if the guard still holds a recorded push. If the guard has
            // already unwound it, popping here would take one pose too many off the stack.
            if (DmzPlayerRenderPoseGuard.releaseOne(poseStack)) poseStack.m_85849_();
            noeabosses$routeRotationPushed = false;
        }
    }
}
