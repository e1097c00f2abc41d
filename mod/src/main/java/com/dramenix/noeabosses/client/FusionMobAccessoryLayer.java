/*
 * Draws fusion accessories on top of a living entity's model, but only while FusionMobRenderEvents
 * reports both fusion data and a source player for that entity. Each frame it first re-renders the
 * model with a lightened tint. It then draws hair at a model anchor. Finally it draws either the
 * potara pair or the arm band, chosen by activeFusionType, and never both. Successful hair and
 * accessory draws are reported back through the markHairRendered and markAccessoryRendered calls,
 * and each attachment's pose work sits between a paired m_85836_ and m_85849_ call.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.mixin.client.QuadrupedModelAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

final class FusionMobAccessoryLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    FusionMobAccessoryLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light, T entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Both lookups must succeed; if either is null, nothing is drawn, including the tinted
        // overlay.
        V090Data data = FusionMobRenderEvents.activeData(entity);
        if (data == null) {
            return;
        }
        AbstractClientPlayer source = FusionMobRenderEvents.activePlayer(entity);
        if (source == null) {
            return;
        }
        M model = m_117386_();
        // Potara fusions take the secondary tint, and every other type takes the primary tint.
        int tint = "potara".equals(data.activeFusionType) ? data.fusionSecondaryTint : data.fusionPrimaryTint;
        // Zero counts as unset and falls back to white, so every channel below becomes 1.0.
        if (tint == 0) {
            tint = 0xFFFFFF;
        }
        // Lighten the tint towards white so the overlay stays readable
        float red = 0.55F + (0.45F * ((tint >>> 16) & 0xFF) / 255.0F);
        float green = 0.55F + (0.45F * ((tint >>> 8) & 0xFF) / 255.0F);
        float blue = 0.55F + (0.45F * (tint & 0xFF) / 255.0F);
        m_117376_(model, m_117347_(entity), poseStack, buffers, light, entity, red, green, blue);
        var profile = FusionMobAttachmentProfiles.forEntity(entity);

        poseStack.m_85836_();
        // Hair is drawn only when the anchor exists on this model, and it is marked rendered only
        // if renderHair reports success.
        boolean hairAnchorApplied = FusionMobModelAnchors.translate(poseStack, model, profile.hair().anchor());
        if (hairAnchorApplied) {
            profile.hair().transform().apply(poseStack);
            float scale = FusionMobAttachmentProfiles.hairScale(entity, profile);
            boolean renderedHair = FusionMobPlayerFeatures.renderHair(poseStack, buffers, light, source, data,
                    partialTick, scale, true);
            if (renderedHair) {
                FusionMobRenderEvents.markHairRendered(entity);
            }
        }
        poseStack.m_85849_();

        // The early return keeps the arm band branch from running for potara fusions.
        if ("potara".equals(data.activeFusionType)) {
            poseStack.m_85836_();
            var potara = profile.potara();
            if (FusionMobModelAnchors.translate(poseStack, model, potara.anchor())) {
                potara.transform().apply(poseStack);
                float scale = FusionMobAttachmentProfiles.potaraScale(entity, profile);
                FusionPotaraMesh.renderPair(poseStack, buffers, light,
                        FusionMobAttachmentProfiles.potaraSpread(entity, profile), 0.010, 0.0, scale);
                FusionMobRenderEvents.markAccessoryRendered(entity);
            }
            poseStack.m_85849_();
            return;
        }
        if ("arm_band".equals(data.activeFusionType)) {
            poseStack.m_85836_();
            var band = profile.band();
            // This early exit still calls m_85849_, so the pose stack stays balanced when the band
            // anchor is missing.
            if (!FusionMobModelAnchors.translate(poseStack, model, band.anchor())) {
                poseStack.m_85849_();
                return;
            }
            band.transform().apply(poseStack);
            // In LIMB mode, both the offset and the limbScale result depend on whether the model
            // implements QuadrupedModelAccessor.
            if (band.mode() == FusionMobAttachmentProfiles.BandMode.LIMB) {
                boolean quadruped = model instanceof QuadrupedModelAccessor;
                float scale = FusionMobAttachmentProfiles.limbScale(entity, profile, quadruped);
                if (quadruped) {
                    FusionArmBandMesh.translateToQuadrupedUpperLeg(poseStack);
                } else {
                    FusionArmBandMesh.translateAboveElbow(poseStack);
                }
                // Negative X mirrors the band onto the limb
                poseStack.m_85841_(-scale, scale, scale);
            } else {
                // In other modes, the band's own profile scale is applied and the mesh is centred
                // on the anchor point.
                band.applyScale(poseStack, 1.0F);
                FusionArmBandMesh.centerAtOrigin(poseStack);
            }
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(FusionArmBandRenderer.TEXTURE));
            FusionArmBandMesh.render(poseStack, consumer, light);
            poseStack.m_85849_();
            // The accessory is marked only after the band mesh has been drawn.
            FusionMobRenderEvents.markAccessoryRendered(entity);
        }
    }
}
