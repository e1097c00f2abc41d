/*
 * Draws fusion accessories on a staged saga actor, using model transforms captured earlier for
 * that actor's UUID. With no capture it draws nothing. Potara earrings go on the captured head and
 * an arm band on the captured left arm, each only when the matching persistent-data key is set and
 * that part was captured.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class StagedSagaAccessoryRenderer {
    static void render(DBSagasEntity actor, MultiBufferSource buffers, int light) {
        StagedSagaAttachmentCapture.Capture capture = StagedSagaAttachmentCapture.consume(
                actor.m_20148_());
        if (capture == null) return;

        if ("potara".equals(actor.getPersistentData().m_128461_("NoeaFusionStagedMethod"))
                && capture.head() != null) {
            FusionPotaraMesh.renderBedrockHeadPair(capture.head().position(),
                    capture.head().normal(), buffers, light,
                    18.0D / 64.0D, 8.0D / 64.0D, -2.0D / 64.0D, 1.0F);
        }

        if (actor.getPersistentData().m_128471_("NoeaFusionStagedArmBand")
                && capture.leftArm() != null) {
            // Copies the captured matrices before scaling, so the capture's own transforms stay as
            // they were. Scaling x and y by −1 flips both axes, which is a half-turn about z,
            // before the band mesh is drawn.
            Matrix4f position = new Matrix4f(capture.leftArm().position())
                    .scale(-1.0F, -1.0F, 1.0F);
            Matrix3f normal = new Matrix3f(capture.leftArm().normal())
                    .scale(-1.0F, -1.0F, 1.0F);
            VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(
                    FusionArmBandRenderer.TEXTURE));
            FusionArmBandMesh.render(position, normal, vertices, light);
        }
    }

    private StagedSagaAccessoryRenderer() {
    }
}
