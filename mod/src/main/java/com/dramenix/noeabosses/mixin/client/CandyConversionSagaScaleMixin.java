/*
 * Applies the same HEAD/RETURN pairing to DBSagasRenderer. A saga fighter mid candy conversion is
 * drawn at ClientCandyConversionPresentation.scale by adding a scaled pose at HEAD and removing it
 * at RETURN. A unique flag tracks whether that pose was added. Unlike the player version, no guard
 * is consulted, so the RETURN step pops whenever the flag is set.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.ClientCandyConversionPresentation;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DBSagasRenderer.class, remap = false)
public abstract class CandyConversionSagaScaleMixin {
    @Unique
    private boolean noeabosses$candyScalePushed;

    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void noeabosses$pushCandyScale(DBSagasEntity fighter, float ignored, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo callback) {
        float scale = ClientCandyConversionPresentation.scale(fighter, partialTick);
        // Example: a scale of 0.5 adds a half-size pose, while 0.999 or above leaves rendering
        // untouched.
        if (scale >= 0.999F) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85841_(scale, scale, scale);
        noeabosses$candyScalePushed = true;
    }

    @Inject(method = "render", at = @At("RETURN"), remap = false)
    private void noeabosses$popCandyScale(DBSagasEntity fighter, float ignored, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo callback) {
        if (!noeabosses$candyScalePushed) {
            return;
        }
        poseStack.m_85849_();
        // Clearing the flag means the next render pops only what its own HEAD step added.
        noeabosses$candyScalePushed = false;
    }
}
