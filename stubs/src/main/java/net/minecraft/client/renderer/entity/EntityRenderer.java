// Stand-in for the game's entity renderer: keeps its dispatcher, font and shadow, draws nothing
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        if (m_6512_(entity)) {
            m_7649_(entity, entity.m_5446_(), poseStack, buffer, packedLight);
        }
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    protected boolean m_6512_(T entity) {
        return entity.m_8077_();
    }

    protected void m_7649_(T entity, Component displayName, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
    }

    public abstract ResourceLocation m_5478_(T entity);

    public EntityRenderDispatcher getDispatcher() {
        return this.f_114476_;
    }
}
