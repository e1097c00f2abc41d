/*
 * Master-entity renderer that changes only the render type. Every model is drawn with
 * RenderType.m_110458_ applied to whatever texture the parent supplies, ignoring the entity,
 * buffers and partial tick. Everything else is inherited from MasterEntityRenderer.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.init.entities.renderer.MasterEntityRenderer;
import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class NoCullMasterRenderer<T extends MastersEntity> extends MasterEntityRenderer<T> {
    public NoCullMasterRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public RenderType getRenderType(T entity, ResourceLocation texture, MultiBufferSource buffers,
                                    float partialTick) {
        return RenderType.m_110458_(texture);
    }
}
