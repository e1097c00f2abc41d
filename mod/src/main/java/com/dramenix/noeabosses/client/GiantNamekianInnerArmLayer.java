/*
 * Render layer for player models that, for players OrangeNamekianSymbolLayer reports as giant
 * Namekians, draws one flat quad on each of two arm parts. Each quad is drawn in its arm's own
 * transformed pose, so it follows the arm's animation. The two calls mirror each other by flipping
 * the sign of both the x offset and the normal. The quad uses a white texture tinted by a fixed
 * vertex colour, so the colour alone sets its hue.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws a flat patch on the inner side of each giant Namekian arm. */
public final class GiantNamekianInnerArmLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * White texture, so the vertex colour 196, 38, 38 decides the visible colour without tinting
     * an existing image.
     */
    private static final ResourceLocation WHITE =
            ResourceLocation.withDefaultNamespace("textures/block/white_concrete.png");
    /**
     * Quad bounds in arm-local model units: y runs from 0.125 to 0.75 and z from -0.125 to 0.125.
     */
    private static final float TOP = 0.125F;
    private static final float BOTTOM = 0.75F;
    private static final float FRONT = -0.125F;
    private static final float BACK = 0.125F;
    /**
     * Distance of the quad's plane from the arm's pivot along x; the sign is chosen per arm at the
     * call site.
     */
    private static final float INNER = 0.06375F;

    public GiantNamekianInnerArmLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float bob, float yaw, float pitch) {
        // Nothing is drawn for non-giant players or when m_20145_ is true.
        if (!OrangeNamekianSymbolLayer.isGiantNamekian(player) || player.m_20145_()) return;
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(WHITE));
        // The first arm gets a negative offset and normal, and the second a positive one, so each
        // patch faces its own side.
        renderInnerFace(pose, vertices, m_117386_().f_102812_, -INNER, -1.0F, light);
        renderInnerFace(pose, vertices, m_117386_().f_102811_, INNER, 1.0F, light);
    }

    private static void renderInnerFace(PoseStack pose, VertexConsumer vertices, ModelPart arm,
                                        float x, float normalX, int light) {
        // The push before applying the arm transform and the pop at the end must balance;
        // otherwise the arm transform would leak into every later layer.
        pose.m_85836_();
        arm.m_104299_(pose);
        PoseStack.Pose last = pose.m_85850_();
        Matrix4f matrix = last.m_252922_();
        Matrix3f normal = last.m_252943_();

        // Corners go bottom-back, bottom-front, top-front, top-back, with UVs covering the whole
        // texture from 0 to 1 on both axes.
        vertex(vertices, matrix, normal, x, BOTTOM, BACK, 0.0F, 1.0F, normalX, light);
        vertex(vertices, matrix, normal, x, BOTTOM, FRONT, 1.0F, 1.0F, normalX, light);
        vertex(vertices, matrix, normal, x, TOP, FRONT, 1.0F, 0.0F, normalX, light);
        vertex(vertices, matrix, normal, x, TOP, BACK, 0.0F, 0.0F, normalX, light);

        pose.m_85849_();
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float z, float u, float v, float normalX,
                               int light) {
        // Writes a fully opaque fixed colour, the default overlay, the caller's light and an
        // x-only normal transformed by the pose's normal matrix.
        vertices.m_252986_(matrix, x, y, z)
                .m_6122_(196, 38, 38, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, normalX, 0.0F, 0.0F)
                .m_5752_();
    }
}
