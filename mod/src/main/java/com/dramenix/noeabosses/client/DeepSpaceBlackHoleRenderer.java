/*
 * Draws the black hole entity through BlackHoleVisual. It passes a fixed visual radius, a time
 * made of game time plus the partial tick, a seed from the entity's X and Z, and the camera's
 * distance to the entity. Buffers are wrapped by DeadSpaceVisibility, so the drawing dims with the
 * current fade.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class DeepSpaceBlackHoleRenderer extends EntityRenderer<DeepSpaceBlackHoleEntity> {
    public DeepSpaceBlackHoleRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The two inherited float fields are zeroed for this renderer.
        this.f_114477_ = 0F;
        this.f_114478_ = 0F;
    }

    @Override
    public void m_7392_(DeepSpaceBlackHoleEntity entity, float yaw, float partial,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        // Nothing is drawn once the fade reaches zero, or when the entity's level is the SPACE
        // dimension itself.
        if (DeadSpaceVisibility.hidden() || entity.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) return;
        buffers = DeadSpaceVisibility.fade(buffers);
        BlackHoleVisual.render(pose, buffers,
                (float) DeepSpaceBlackHoleEntity.visualRadius(),
                entity.m_9236_().m_46467_() + partial,
                BlackHoleVisual.seed(entity.m_20185_(), entity.m_20189_()),
                this.f_114476_.f_114358_.m_90583_().m_82554_(entity.m_20182_()));
    }

    @Override
    public ResourceLocation m_5478_(DeepSpaceBlackHoleEntity entity) {
        // A plain white texture is reported because BlackHoleVisual supplies the look.
        return BlackHoleVisual.WHITE;
    }
}
