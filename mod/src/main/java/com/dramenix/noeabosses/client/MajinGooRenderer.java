/*
 * Draws each goo entity as a small pulsing ellipsoid in the entity's own color, using a plain
 * block texture. Each frame derives a pulse factor from the entity's tick count, applies it per
 * axis on the pose stack, and hands a buffer for that texture to the shared sphere drawer. The
 * drawing sits between m_85836_ and m_85849_, so the pose stack ends the frame as it began.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.MajinGooEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class MajinGooRenderer extends EntityRenderer<MajinGooEntity> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/white_concrete.png");

    public MajinGooRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(MajinGooEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(MajinGooEntity entity, float yaw, float partial, PoseStack poses,
                        MultiBufferSource buffers, int light) {
        poses.m_85836_();
        // The base of 0.24 swings by 0.035 at 0.7 radians per tick, so scale runs from 0.205 to
        // 0.275 over about nine ticks.
        float pulse = 0.24F + 0.035F * (float) Math.sin((entity.f_19797_ + partial) * 0.7);
        // At pulse 0.24 the per-axis factors are 0.24, 0.173 and 0.324.
        poses.m_85841_(pulse, pulse * 0.72F, pulse * 1.35F);
        DeepSpaceSphereRenderer.drawSphere(poses, buffers.m_6299_(RenderType.m_110458_(TEXTURE)),
                light, entity.color(), 1.0F, 12, 8);
        poses.m_85849_();
    }
}
