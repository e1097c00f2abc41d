/*
 * Draws two small textured boxes, one on each side of a head at minus and plus halfHeadWidth, both
 * textured from the single yellowpothala image. Each public entry point gets one vertex consumer
 * for that texture and calls renderOne twice, so both boxes share it. renderOne sets up the
 * transform for one box and emits its six faces through quad, and quad emits four corners through
 * vertex. Every step has two forms: one reads the transform from a PoseStack, the other takes
 * explicit position and normal matrices. The bedrock-head variants pass a negated vertical scale.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class FusionPotaraMesh {
    /**
     * One model pixel is 1/16 of a block, so the box in renderOne is 1 by 2 by 1 pixels before
     * scaling: 0.0625 wide and 0.125 tall.
     */
    private static final float PIXEL = 1.0F / 16.0F;
    /**
     * Texture coordinates are written in texels and multiplied by this, which treats the image as
     * 64 texels across; u = 3 becomes 0.046875.
     */
    private static final float UV = 1.0F / 64.0F;
    private static final ResourceLocation YELLOW = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/races/yellowpothala.png");

    /**
     * Both boxes get the same positive scale on all three axes and the same y and z; they differ
     * only in x, -halfHeadWidth for one and +halfHeadWidth for the other.
     */
    static void renderPair(PoseStack poses, MultiBufferSource buffers, int light,
                           double halfHeadWidth, double y, double z, float scale) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(YELLOW));
        renderOne(poses, out, light, -halfHeadWidth, y, z, scale, scale);
        renderOne(poses, out, light, halfHeadWidth, y, z, scale, scale);
    }

    /**
     * Renders the pair with a negated vertical scale, for heads drawn in a
     * vertically flipped space.
     */
    static void renderBedrockHeadPair(PoseStack poses, MultiBufferSource buffers, int light,
                                      double halfHeadWidth, double y, double z, float scale) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(YELLOW));
        renderOne(poses, out, light, -halfHeadWidth, y, z, scale, -scale);
        renderOne(poses, out, light, halfHeadWidth, y, z, scale, -scale);
    }

    /**
     * Does the same as the PoseStack variant, but from matrices the caller already holds;
     * renderOne copies the position matrix, so the caller's matrices stay as they were.
     */
    static void renderBedrockHeadPair(Matrix4f position, Matrix3f normal,
                                      MultiBufferSource buffers, int light,
                                      double halfHeadWidth, double y, double z, float scale) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(YELLOW));
        renderOne(position, normal, out, light, -halfHeadWidth, y, z, scale, -scale);
        renderOne(position, normal, out, light, halfHeadWidth, y, z, scale, -scale);
    }

    private static void renderOne(PoseStack poses, VertexConsumer out, int light,
                                  double x, double y, double z,
                                  float horizontalScale, float verticalScale) {
        poses.m_85836_();
        poses.m_85837_(x, y, z);
        poses.m_85841_(horizontalScale, verticalScale, horizontalScale);
        // The pose is read after the translate and scale, so the corners below are in the box's
        // local space. x and z run from -1/32 to 1/32 around the anchor, and y runs from 0 to 2/16
        // along the scaled axis, so a negative vertical scale makes the box extend the other way
        // from the anchor.
        PoseStack.Pose pose = poses.m_85850_();
        float x0 = -0.5F * PIXEL;
        float x1 = 0.5F * PIXEL;
        float y0 = 0.00f;
        float y1 = 2.0f * PIXEL;
        float z0 = -0.5F * PIXEL;
        float z1 = 0.5F * PIXEL;
        // Flip the normal's Y along with a negative vertical scale so lighting stays upright.
        float ambientY = verticalScale < 0.0F ? -1.0F : 1.0F;

        // Faces in order are z0, x0, z1, x1, y0 and y1. The side faces take 1 by 2 texel regions
        // side by side along u (0–1, 1–2, 2–3 and 3–4, all at v 1–3), and the y faces take 1 by 1
        // regions at v 0–1; for example, the first face spans u 1/64 to 2/64 and v 1/64 to 3/64.
        quad(pose, out, light, 1, 1, 2, 3, ambientY,
                x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        quad(pose, out, light, 0, 1, 1, 3, ambientY,
                x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(pose, out, light, 3, 1, 4, 3, ambientY,
                x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(pose, out, light, 2, 1, 3, 3, ambientY,
                x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        quad(pose, out, light, 1, 0, 2, 1, ambientY,
                x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0);
        quad(pose, out, light, 2, 0, 3, 1, ambientY,
                x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1);

        poses.m_85849_();
    }

    private static void renderOne(Matrix4f position, Matrix3f normal, VertexConsumer out,
                                  int light, double x, double y, double z,
                                  float horizontalScale, float verticalScale) {
        // The position matrix is copied before translate and scale because JOML's translate and
        // scale change the matrix they are called on; without the copy, the second box would start
        // from the first box's transform.
        Matrix4f transformedPosition = new Matrix4f(position)
                .translate((float) x, (float) y, (float) z)
                .scale(horizontalScale, verticalScale, horizontalScale);
        // The normal matrix is copied but not scaled, so the flip for a negative vertical scale
        // comes only from ambientY.
        Matrix3f transformedNormal = new Matrix3f(normal);
        float x0 = -0.5F * PIXEL;
        float x1 = 0.5F * PIXEL;
        float y0 = 0.00f;
        float y1 = 2.0f * PIXEL;
        float z0 = -0.5F * PIXEL;
        float z1 = 0.5F * PIXEL;
        float ambientY = verticalScale < 0.0F ? -1.0F : 1.0F;

        quad(transformedPosition, transformedNormal, out, light, 1, 1, 2, 3, ambientY,
                x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        quad(transformedPosition, transformedNormal, out, light, 0, 1, 1, 3, ambientY,
                x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(transformedPosition, transformedNormal, out, light, 3, 1, 4, 3, ambientY,
                x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(transformedPosition, transformedNormal, out, light, 2, 1, 3, 3, ambientY,
                x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        quad(transformedPosition, transformedNormal, out, light, 1, 0, 2, 1, ambientY,
                x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0);
        quad(transformedPosition, transformedNormal, out, light, 2, 0, 3, 1, ambientY,
                x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1);
    }

    /**
     * xyz holds four corners as twelve floats, three per corner at offsets 0, 3, 6 and 9, so it
     * needs at least twelve values. The corners take (u2,v1), (u1,v1), (u1,v2) and (u2,v2) in
     * turn; in the side faces the first two corners sit at y0 and the last two at y1, so y0 lines
     * up with v1 and y1 with v2.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer out, int light,
                             float u1, float v1, float u2, float v2, float ambientY,
                             float... xyz) {
        vertex(pose, out, light, xyz, 0, u2, v1, ambientY);
        vertex(pose, out, light, xyz, 3, u1, v1, ambientY);
        vertex(pose, out, light, xyz, 6, u1, v2, ambientY);
        vertex(pose, out, light, xyz, 9, u2, v2, ambientY);
    }

    /**
     * Keeps the same corner order and UV pairing as the PoseStack quad, so both paths produce the
     * same faces.
     */
    private static void quad(Matrix4f position, Matrix3f normal, VertexConsumer out,
                             int light, float u1, float v1, float u2, float v2,
                             float ambientY, float... xyz) {
        vertex(position, normal, out, light, xyz, 0, u2, v1, ambientY);
        vertex(position, normal, out, light, xyz, 3, u1, v1, ambientY);
        vertex(position, normal, out, light, xyz, 6, u1, v2, ambientY);
        vertex(position, normal, out, light, xyz, 9, u2, v2, ambientY);
    }

    /**
     * Each corner is emitted opaque white at full alpha, so the texture colours pass through, with
     * the caller's light value. Every face gets the normal (0, ambientY, 0) rather than one
     * matching its own direction.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer out, int light,
                               float[] xyz, int at, float u, float v, float ambientY) {
        Matrix4f position = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        out.m_252986_(position, xyz[at], xyz[at + 1], xyz[at + 2])
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u * UV, v * UV)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, ambientY, 0.0F)
                .m_5752_();
    }

    /**
     * Uses the same chain as the PoseStack vertex, taking already transformed matrices directly
     * instead of reading them from a pose.
     */
    private static void vertex(Matrix4f position, Matrix3f normal, VertexConsumer out,
                               int light, float[] xyz, int at, float u, float v,
                               float ambientY) {
        out.m_252986_(position, xyz[at], xyz[at + 1], xyz[at + 2])
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u * UV, v * UV)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, ambientY, 0.0F)
                .m_5752_();
    }

    private FusionPotaraMesh() {}
}
