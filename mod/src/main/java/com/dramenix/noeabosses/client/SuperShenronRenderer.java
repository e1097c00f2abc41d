/*
 * Draws Super Shenron over the entity's height, lifted half its height and bobbing, with a cropped
 * region of a square texture at 72 by 54 half-size. Opacity and scale follow a 12-tick eased
 * arrival and, once a departure age is set, a 20-tick fade that also grows the image. The image
 * breathes slightly, and nothing is drawn while the wish screen is open, since that screen shows
 * the same texture.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.SuperShenronEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Draws Super Shenron as a camera-facing textured billboard that fades in and out. */
public final class SuperShenronRenderer extends EntityRenderer<SuperShenronEntity> {
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("noeabosses",
            "textures/entity/super_shenron_reference.png");
    private static final float HALF_WIDTH = 72.0F;
    private static final float HALF_HEIGHT = 54.0F;
    /**
     * Texture coordinates that crop the 1254-pixel-square source: vertically from row 238 to row
     * 1133.
     */
    private static final float U_MIN = 32.0F / 1254.0F;
    private static final float U_MAX = 0.9736842F;
    private static final float V_MIN = 238.0F / 1254.0F;
    private static final float V_MAX = 1133.0F / 1254.0F;

    public SuperShenronRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0F;
        f_114478_ = 0.0F;
    }

    @Override
    public void m_7392_(SuperShenronEntity entity, float yaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Draws nothing while a SuperShenronWishScreen is the current screen.
        if (Minecraft.m_91087_().f_91080_ instanceof SuperShenronWishScreen) return;
        float time = entity.f_19797_ + partialTick;
        // Breathing changes the size by at most 0.8 percent.
        float breathe = 1.0F + (float) Math.sin(time * 0.012F) * 0.008F;
        // Arrival rises linearly over 12 ticks and is eased as 1 - (1 - t)^2. At tick 6, arrival
        // is 0.5, eased 0.75, and phaseScale is 0.18 + 0.615 = 0.795.
        float arrival = Math.min(1.0F, time / 12.0F);
        float easedArrival = 1.0F - (1.0F - arrival) * (1.0F - arrival);
        float alpha = easedArrival;
        float phaseScale = 0.18F + easedArrival * 0.82F;
        int departureAge = entity.getDepartureAge();
        // A negative departure age means not departing. At departure age 10 with no partial tick,
        // departure is 0.5, so alpha halves and scale grows by 6 percent.
        if (departureAge >= 0) {
            float departure = Math.min(1.0F, (departureAge + partialTick) / 20.0F);
            alpha *= 1.0F - departure;
            phaseScale *= 1.0F + departure * 0.12F;
        }
        // Returns before pushing the pose, so the stack is never left unbalanced.
        if (alpha <= 0.01F) return;
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, entity.m_20206_() * 0.5
                + Math.sin(time * 0.009F) * 0.34F, 0.0);
        // Rotates by an inherited rotation so the quad's plus or minus 1 corners face the viewer;
        // the negative x scale mirrors the image horizontally.
        poseStack.m_252781_(f_114476_.m_253208_());
        poseStack.m_85841_(-HALF_WIDTH * breathe * phaseScale,
                HALF_HEIGHT * breathe * phaseScale, HALF_WIDTH);

        // Draw with a neutral shader color and restore the previous one afterwards.
        float[] previousShaderColor = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        try {
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110497_(TEXTURE));
            PoseStack.Pose pose = poseStack.m_85850_();
            // Clamped to 0..255, so 0.5 alpha becomes 128.
            int opacity = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
            // Corners go counter-clockwise from bottom left, with V_MAX at the bottom so the image
            // is upright.
            vertex(consumer, pose, -1.0F, -1.0F, 0.0F, U_MIN, V_MAX, opacity);
            vertex(consumer, pose, 1.0F, -1.0F, 0.0F, U_MAX, V_MAX, opacity);
            vertex(consumer, pose, 1.0F, 1.0F, 0.0F, U_MAX, V_MIN, opacity);
            vertex(consumer, pose, -1.0F, 1.0F, 0.0F, U_MIN, V_MIN, opacity);
        } finally {
            RenderSystem.setShaderColor(previousShaderColor[0], previousShaderColor[1],
                    previousShaderColor[2], previousShaderColor[3]);
        }
        poseStack.m_85849_();
        // Called after the pop, so inherited drawing uses the unscaled pose.
        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, int alpha) {
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_85969_(15728880)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(SuperShenronEntity entity) {
        return TEXTURE;
    }
}
