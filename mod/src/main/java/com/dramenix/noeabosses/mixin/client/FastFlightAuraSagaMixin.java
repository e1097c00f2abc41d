/*
 * Does for the saga fighter renderer what the player mixin does for players. It banks the fighter
 * along the dash route and draws the flight aura after each popPose in render. It also adds a
 * StagedSagaAttachmentCaptureLayer to each renderer when that renderer is built. The flag field
 * links the push made at the head of render to the pop made at its return. No pose guard is used
 * here, so that pop is unconditional.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.FastFlightAuraRenderer;
import com.dramenix.noeabosses.client.StagedSagaAttachmentCaptureLayer;
import com.dramenix.noeabosses.client.SuperDashRenderTransform;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DBSagasRenderer.class, remap = false)
public abstract class FastFlightAuraSagaMixin {

    /**
     * Set at the head of render and cleared at return. It is true only while this render call has
     * a pushed route rotation of its own.
     */
    @Unique
    private boolean noeabosses$routeRotationPushed;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void noeabosses$addStagedArmBandLayer(EntityRendererProvider.Context context, CallbackInfo ci) {
        DBSagasRenderer self = (DBSagasRenderer) (Object) this;
        // Added once per renderer instance, at the end of the constructor, so the layer exists
        // before the first render.
        self.addRenderLayer(new StagedSagaAttachmentCaptureLayer<>(self));
    }

    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void noeabosses$bankAlongDashRoute(DBSagasEntity fighter, float yaw, float partialTicks,
                                               PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                               CallbackInfo ci) {
        // Unlike the player mixin, this push is not recorded with any guard. The RETURN hook below
        // is the only thing that undoes it.
        noeabosses$routeRotationPushed = SuperDashRenderTransform.push(fighter, poseStack);
    }

    @Inject(method = "render",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V",
                    shift = At.Shift.AFTER, remap = true),
            remap = false)
    private void noeabosses$renderFlightAura(DBSagasEntity fighter, float yaw, float partialTicks,
                                             PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                             CallbackInfo ci) {
        FastFlightAuraRenderer.renderAttached(fighter, poseStack, buffer);
    }

    @Inject(method = "render", at = @At("RETURN"), remap = false)
    private void noeabosses$releaseDashRouteRotation(DBSagasEntity fighter, float yaw, float partialTicks,
                                                     PoseStack poseStack, MultiBufferSource buffer,
                                                     int packedLight, CallbackInfo ci) {
        if (noeabosses$routeRotationPushed) {
            // Pops exactly the one pose pushed at the head whenever the flag is set, and resets
            // the flag so the next frame starts clean.
            poseStack.m_85849_();
            noeabosses$routeRotationPushed = false;
        }
    }
}
