/*
 * Renders Super Dragon Ball item entities as the procedural SuperDragonBallVisual instead of a
 * flat item, sized by VISUAL_RADIUS. The star count comes from the SuperDragonBallEntity when
 * there is one, and otherwise from the entity's stack via DeepSpaceItems. Drawing is skipped or
 * faded through DeadSpaceVisibility before anything is emitted.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceItems;
import com.dramenix.noeabosses.entity.SuperDragonBallEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

public final class SuperDragonBallRenderer extends EntityRenderer<ItemEntity> {
    /**
     * Passed to SuperDragonBallVisual as the uniform scale of its unit sphere, so the ball is 68
     * units in radius.
     */
    public static final float VISUAL_RADIUS = 68.0F;
    /**
     * One texture per star count, indexed by star minus one, built once in the static block below
     * as super_dragon_ball_1.png to super_dragon_ball_7.png.
     */
    private static final ResourceLocation[] TEXTURES =
            new ResourceLocation[7];
    static {
        for (int i = 0; i < TEXTURES.length; i++) {
            TEXTURES[i] = ResourceLocation.fromNamespaceAndPath(
                    "noeabosses", "textures/entity/deep_space/"
                            + "super_dragon_balls/super_dragon_ball_" + (i + 1) + ".png");
        }
    }

    public SuperDragonBallRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
        this.f_114478_ = 0.0F;
    }

    /**
     * Clamps the index to 0..6, so out-of-range counts never throw: star 0 maps to the 1-star
     * texture and star 9 to the 7-star one.
     */
    public static ResourceLocation texture(int star) {
        return TEXTURES[Math.max(0, Math.min(6, star - 1))];
    }

    @Override
    public void m_7392_(ItemEntity entity, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        // When hidden, nothing is drawn at all, including the inherited name tag drawing at the
        // end.
        if (DeadSpaceVisibility.hidden()) return;
        buffers = DeadSpaceVisibility.fade(buffers);
        int star = entity instanceof SuperDragonBallEntity ball
                ? ball.getStar() : DeepSpaceItems.getSuperDragonBallStar(entity.m_32055_());
        // Camera position minus entity position is the vector from the ball to the viewer, which
        // the visual uses for its rim glow. Game time plus partialTick gives a smooth age for its
        // sway, and 48 segments give 24 latitude rows.
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        SuperDragonBallVisual.render(poseStack, buffers, star, VISUAL_RADIUS,
                entity.m_9236_().m_46467_() + partialTick,
                camera.m_82546_(entity.m_20182_()), 48);
        // Receives the faded buffer source, so inherited drawing fades with the ball.
        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * Emits one opaque white vertex with the given texture coordinates and a fixed packed light
     * value.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v) {
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_85969_(15728880)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(ItemEntity entity) {
        int star = entity instanceof SuperDragonBallEntity ball
                ? ball.getStar() : DeepSpaceItems.getSuperDragonBallStar(entity.m_32055_());
        // A star count of 0 is treated as one star.
        return texture(star == 0 ? 1 : star);
    }
}
