// Stand-in for a layer drawn over an entity: keeps its parent renderer
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
    private final RenderLayerParent<T, M> renderer;

    public RenderLayer(RenderLayerParent<T, M> renderer) {
        this.renderer = renderer;
    }

    protected static <T extends LivingEntity> void m_117376_(EntityModel<T> model, ResourceLocation textureLocation,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float red, float green,
            float blue) {
        model.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110458_(textureLocation)), packedLight,
                LivingEntityRenderer.m_115338_(entity, 0.0F), red, green, blue, 1.0F);
    }

    public M m_117386_() {
        return this.renderer.m_7200_();
    }

    protected ResourceLocation m_117347_(T entity) {
        return this.renderer.m_5478_(entity);
    }

    public abstract void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T livingEntity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
            float headPitch);
}
