// Stand-in for the game's living entity renderer: keeps its model and layers; poses the model and runs the layers, draws nothing
package net.minecraft.client.renderer.entity;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = Lists.newArrayList();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return this.f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return this.f_115290_;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        poseStack.m_85836_();
        float ageInTicks = entity.f_19797_ + partialTick;
        m_7546_(entity, poseStack, partialTick);
        this.f_115290_.m_6839_(entity, 0.0F, 0.0F, partialTick);
        // Limb swing, head yaw and pitch are always 0 here, and the model itself is never drawn,
        // unlike the game, which derives them from the entity and draws the model before the
        // layers.
        this.f_115290_.m_6973_(entity, 0.0F, 0.0F, ageInTicks, 0.0F, 0.0F);
        for (RenderLayer<T, M> layer : this.f_115291_) {
            layer.m_6494_(poseStack, buffer, packedLight, entity, 0.0F, 0.0F, partialTick, ageInTicks, 0.0F, 0.0F);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {
    }

    public static int m_115338_(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.m_118093_(OverlayTexture.m_118090_(whiteOverlayProgress),
                OverlayTexture.m_118096_(entity.f_20916_ > 0 || entity.f_20919_ > 0));
    }
}
