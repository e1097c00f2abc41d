// Stand-in for the game's entity renderer: keeps its dispatcher, font and shadow, tells whether an entity is near enough to render, draws nothing
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    /** shouldRender: near enough to the camera to be seen; the stand-in's view takes in the whole level, so the culling box is only checked to be a box. */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.m_6783_(entity.m_20275_(camX, camY, camZ))) return false;
        AABB box = entity.m_6921_();
        return !Double.isNaN(box.f_82288_ + box.f_82289_ + box.f_82290_ + box.f_82291_ + box.f_82292_ + box.f_82293_);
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
