/*
 * Renders a DeepSpaceExplosionEntity as textured fireball quads that grow and fade over 36 ticks,
 * adding rotated layers depending on its kind. m_7392_ computes a growth curve and an alpha curve
 * from the entity's age. It then calls drawFireball once per layer, and drawFireball writes one
 * quad through vertex. Every layer is drawn inside a single pushed pose rotated by f_114476_, and
 * the shader colour is saved and restored around them.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.DeepSpaceExplosionEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class DeepSpaceExplosionRenderer extends EntityRenderer<DeepSpaceExplosionEntity> {
    private static final ResourceLocation FIREBALL =
            ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/entity/deep_space/planet_explosion.png");

    public DeepSpaceExplosionRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
        this.f_114478_ = 0.0F;
    }

    @Override
    public void m_7392_(DeepSpaceExplosionEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = entity.f_19797_ + partialTick;
        // Normalised age from 0 to 1 over 36 ticks, clamped at 1 afterwards.
        float linear = Math.min(1.0F, age / 36.0F);
        // An ease-out cubic that grows fast early. At linear 0.5 it gives 0.875, so the scale is
        // base * (0.30 + 0.875 * 2.35) ≈ base * 2.36.
        float fastExpansion = 1.0F - (1.0F - linear) * (1.0F - linear) * (1.0F - linear);
        // Fades in over the first 8% (about 2.9 ticks), then falls as (1 - linear)^0.62; at linear
        // 0.5 that is about 0.65.
        float fade = linear < 0.08F ? linear / 0.08F : (float) Math.pow(1.0F - linear, 0.62D);
        float base = entity.getRadius();

        pose.m_85836_();
        pose.m_252781_(this.f_114476_.m_253208_());
        // A copy of the previous colour is kept and restored after drawing, so later renderers see
        // the original shader colour.
        float[] previousColor = RenderSystem.getShaderColor().clone();
        // Draw untinted regardless of the current shader color.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        float scale = base * (0.30F + fastExpansion * 2.35F);
        drawFireball(pose, buffers, scale, fade);
        // Kind 1 and above adds two smaller, fainter layers. Rotations accumulate on the pose, and
        // the first one turns with age, so the layers spin against each other.
        if (entity.getKind() >= 1) {
            pose.m_252781_(Axis.f_252403_.m_252977_(47.0F + age * 1.7F));
            drawFireball(pose, buffers, scale * 0.78F, fade * 0.78F);
            pose.m_252781_(Axis.f_252403_.m_252977_(76.0F));
            drawFireball(pose, buffers, scale * 0.54F, fade * 0.62F);
        }
        // Adds a fourth layer that is larger and fainter, rotated on top of any rotations already
        // applied.
        if (entity.getKind() == DeepSpaceExplosionEntity.GAS_GIANT) {
            pose.m_252781_(Axis.f_252403_.m_252977_(61.0F));
            drawFireball(pose, buffers, scale * 1.18F, fade * 0.48F);
        }
        RenderSystem.setShaderColor(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    private static void drawFireball(PoseStack pose, MultiBufferSource buffers, float radius, float alpha) {
        pose.m_85836_();
        // Scales a unit quad with corners at ±1, so the radius is half the width; the negative x
        // and y scales mirror the quad.
        pose.m_85841_(-radius, -radius, radius);
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110497_(FIREBALL));
        PoseStack.Pose last = pose.m_85850_();
        // Alpha is converted to 0..255 and clamped, so fade values outside 0..1 stay valid.
        int drawAlpha = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
        vertex(vertices, last, -1.0F, -1.0F, 0.0F, 0.0F, 1.0F, drawAlpha);
        vertex(vertices, last, 1.0F, -1.0F, 0.0F, 1.0F, 1.0F, drawAlpha);
        vertex(vertices, last, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F, drawAlpha);
        vertex(vertices, last, -1.0F, 1.0F, 0.0F, 0.0F, 0.0F, drawAlpha);
        pose.m_85849_();
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int alpha) {
        // White vertex colour leaves the texture's colours unchanged, so only the alpha changes
        // between layers.
        vertices.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_85969_(15728880)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(DeepSpaceExplosionEntity entity) {
        return FIREBALL;
    }
}
