/*
 * GeckoLib render layer that, for staged fusion actors, records pivot-point matrices of selected
 * bones into StagedSagaAttachmentCapture under the actor's m_20148_ UUID. The head is recorded
 * only when the staged method is potara, and the left arm only when the arm band flag is set.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

public final class StagedSagaAttachmentCaptureLayer<T extends DBSagasEntity> extends GeoRenderLayer<T> {
    public StagedSagaAttachmentCaptureLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poses, T actor, GeoBone bone,
                              RenderType renderType, MultiBufferSource buffers,
                              VertexConsumer vertices, float partialTick, int light, int overlay) {
        // Only actors whose m_20145_ is false and whose NoeaFusionStagedActor flag is set are
        // considered.
        if (actor.m_20145_() || !actor.getPersistentData().m_128471_("NoeaFusionStagedActor")) {
            return;
        }

        String method = actor.getPersistentData().m_128461_("NoeaFusionStagedMethod");
        // For example, a potara actor without the arm band flag records only head, and any method
        // with the arm band flag records left_arm.
        boolean needed = ("head".equals(bone.getName()) && "potara".equals(method))
                || ("left_arm".equals(bone.getName())
                && actor.getPersistentData().m_128471_("NoeaFusionStagedArmBand"));
        if (!needed) {
            return;
        }

        poses.m_85836_();
        // Moving to the bone's pivot makes the stored matrix describe the joint, not the model
        // origin; the move sits between m_85836_ and m_85849_ so it stays out of the stack the
        // other bones use.
        RenderUtils.translateToPivotPoint(poses, bone);
        StagedSagaAttachmentCapture.capture(actor.m_20148_(), bone.getName(),
                poses.m_85850_().m_252922_(), poses.m_85850_().m_252943_());
        poses.m_85849_();
    }
}
