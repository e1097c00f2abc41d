/*
 * Saga-entity renderer that changes only the render type, always using RenderType.m_110458_ on the
 * texture the parent passes in. All other behaviour comes from DBSagasRenderer, and the class is
 * left open for subclassing.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class NoCullSagaRenderer<T extends DBSagasEntity> extends DBSagasRenderer<T> {
    public NoCullSagaRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public RenderType getRenderType(T entity, ResourceLocation texture, MultiBufferSource buffers,
                                    float partialTick) {
        return RenderType.m_110458_(texture);
    }
}
