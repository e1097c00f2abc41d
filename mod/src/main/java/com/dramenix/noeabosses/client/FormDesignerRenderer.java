/*
 * Draws FormDesignerEntity through GeckoLib, using FormDesignerModel for its resources and head
 * rotation and a fixed render type built from the model's texture.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.FormDesignerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class FormDesignerRenderer extends GeoEntityRenderer<FormDesignerEntity> {

    public FormDesignerRenderer(EntityRendererProvider.Context context) {
        super(context, new FormDesignerModel());
        this.f_114477_ = 0.45F;
    }

    @Override
    public RenderType getRenderType(FormDesignerEntity animatable,
                                    ResourceLocation texture,
                                    MultiBufferSource buffer,
                                    float partialTick) {
        // The same kind of render type on every frame, built only from the texture the model
        // supplies.
        return RenderType.m_110458_(texture);
    }

    @Override
    public boolean m_6512_(FormDesignerEntity entity) {
        return true;
    }
}
