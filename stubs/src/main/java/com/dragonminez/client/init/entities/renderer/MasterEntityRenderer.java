// Stand-in for the host mod's masters renderer: a GeckoLib renderer of the masters model, its texture drawn cut out
package com.dragonminez.client.init.entities.renderer;

import com.dragonminez.client.init.entities.model.MasterGlobalModel;
import com.dragonminez.common.init.entities.MastersEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MasterEntityRenderer<T extends MastersEntity> extends GeoEntityRenderer<T> {
    public MasterEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new MasterGlobalModel<>());
    }

    @Override
    public RenderType getRenderType(T master, ResourceLocation texture, MultiBufferSource buffers, float partialTick) {
        return RenderType.m_110458_(texture);
    }
}
