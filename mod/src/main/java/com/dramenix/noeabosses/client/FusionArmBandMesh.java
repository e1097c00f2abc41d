/*
 * Builds a fusion arm band from two textured boxes in pixel units and writes them to a vertex
 * consumer, with small pose-stack helpers that offset it on a limb. The PoseStack overload of
 * render reads the current matrices and hands them to the matrix overload. box emits six faces,
 * quad maps a texel rectangle onto four corners, and vertex scales positions and UVs before
 * writing them. Colour is always opaque white, so only the texture and light shade the band.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class FusionArmBandMesh {
    /**
     * Model positions are given in pixels; 1/16 turns 16 pixels into 1.0.
     */
    private static final float MODEL_SCALE = 1.0F / 16.0F;
    /**
     * Texel coordinates are divided by 32, so a u or v of 32 reaches 1.0; e.g. 5 becomes 0.15625.
     */
    private static final float TEXTURE_SCALE = 1.0F / 32.0F;
    /**
     * Pose-space Y offset, equal to 4 pixels at the 1/16 model scale.
     */
    private static final double ABOVE_ELBOW_OFFSET = 0.25D;
    /**
     * Equals 0.75 pixel at the 1/16 model scale.
     */
    private static final double QUADRUPED_UPPER_LEG_OFFSET = 0.046875D;

    private FusionArmBandMesh() {}

    static void translateAboveElbow(PoseStack poseStack) {
        poseStack.m_85837_(0.0D, ABOVE_ELBOW_OFFSET, 0.0D);
    }

    static void translateToQuadrupedUpperLeg(PoseStack poseStack) {
        poseStack.m_85837_(0.0D, QUADRUPED_UPPER_LEG_OFFSET, 0.0D);
    }

    static void centerAtOrigin(PoseStack poseStack) {
        // Offsets by -1 pixel on X and -2.5 pixels on Y, written in pose units (0.0625 and 0.15625
        // are those pixel counts divided by 16).
        poseStack.m_85837_(-0.0625D, -0.15625D, 0.0D);
    }

    static void orientForGeckoArm(PoseStack poseStack) {
        // Passes -1 for X and Y and 1 for Z to the pose stack.
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
    }

    static void render(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight) {
        PoseStack.Pose pose = poseStack.m_85850_();
        render(pose.m_252922_(), pose.m_252943_(), vertexConsumer, packedLight);
    }

    static void render(
        Matrix4f modelPose, Matrix3f modelNormals,
        VertexConsumer vertexConsumer, int packedLight
    ) {
        // Main band: 5 pixels wide (-1.5..3.5), 3 tall (1..4) and 5 deep (-2.5..2.5). The UV
        // rectangles follow box's order: north, east, south, west, up, down.
        box(modelPose, modelNormals, vertexConsumer, packedLight,
            -1.5F, 1.0F, -2.5F, 3.5F, 4.0F, 2.5F,
            new Uv(5.0F, 5.0F, 10.0F, 8.0F),
            new Uv(0.0F, 5.0F, 5.0F, 8.0F),
            new Uv(15.0F, 5.0F, 20.0F, 8.0F),
            new Uv(10.0F, 5.0F, 15.0F, 8.0F),
            new Uv(10.0F, 5.0F, 5.0F, 0.0F),
            new Uv(15.0F, 0.0F, 10.0F, 5.0F));
        // Smaller block on the +X side, 1 x 2.5 x 2.5 pixels, starting at x = 3 so it overlaps the
        // main band by half a pixel.
        box(modelPose, modelNormals, vertexConsumer, packedLight,
            3.0F, 1.25F, -1.25F, 4.0F, 3.75F, 1.25F,
            new Uv(2.0F, 10.0F, 3.0F, 12.0F),
            new Uv(0.0F, 10.0F, 2.0F, 12.0F),
            new Uv(5.0F, 10.0F, 6.0F, 12.0F),
            new Uv(3.0F, 10.0F, 5.0F, 12.0F),
            new Uv(3.0F, 10.0F, 2.0F, 8.0F),
            new Uv(4.0F, 8.0F, 3.0F, 10.0F));
    }

    private static void box(
        Matrix4f modelPose, Matrix3f normalPose, VertexConsumer vertexConsumer, int packedLight,
        float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
        Uv north, Uv east, Uv south, Uv west, Uv up, Uv down
    ) {
        quad(modelPose, normalPose, vertexConsumer, packedLight, up, 0, -1, 0,
            maxX, minY, maxZ, minX, minY, maxZ, minX, minY, minZ, maxX, minY, minZ);
        quad(modelPose, normalPose, vertexConsumer, packedLight, down, 0, 1, 0,
            maxX, maxY, minZ, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ);
        quad(modelPose, normalPose, vertexConsumer, packedLight, east, -1, 0, 0,
            minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ);
        quad(modelPose, normalPose, vertexConsumer, packedLight, north, 0, 0, -1,
            maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ);
        quad(modelPose, normalPose, vertexConsumer, packedLight, west, 1, 0, 0,
            maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ);
        quad(modelPose, normalPose, vertexConsumer, packedLight, south, 0, 0, 1,
            minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ);
    }

    private static void quad(
        Matrix4f modelPose, Matrix3f normalPose, VertexConsumer vertexConsumer, int packedLight, Uv uv,
        float nx, float ny, float nz, float... positions
    ) {
        // Corners take (u2,v1), (u1,v1), (u1,v2), (u2,v2). A Uv whose u1 exceeds u2, as in the
        // last two rectangles of each box, mirrors the texture on that face.
        vertex(modelPose, normalPose, vertexConsumer, packedLight, positions, 0, uv.u2, uv.v1, nx, ny, nz);
        vertex(modelPose, normalPose, vertexConsumer, packedLight, positions, 3, uv.u1, uv.v1, nx, ny, nz);
        vertex(modelPose, normalPose, vertexConsumer, packedLight, positions, 6, uv.u1, uv.v2, nx, ny, nz);
        vertex(modelPose, normalPose, vertexConsumer, packedLight, positions, 9, uv.u2, uv.v2, nx, ny, nz);
    }

    private static void vertex(
        Matrix4f modelPose, Matrix3f normalPose, VertexConsumer vertexConsumer, int packedLight,
        float[] positions, int offset, float u, float v, float nx, float ny, float nz
    ) {
        vertexConsumer.m_252986_(modelPose,
                positions[offset] * MODEL_SCALE,
                positions[offset + 1] * MODEL_SCALE,
                positions[offset + 2] * MODEL_SCALE)
            .m_6122_(255, 255, 255, 255)
            .m_7421_(u * TEXTURE_SCALE, v * TEXTURE_SCALE)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(packedLight)
            .m_252939_(normalPose, nx, ny, nz)
            .m_5752_();
    }

    /**
     * Texel-space rectangle whose corners (u1,v1) and (u2,v2) are opposite; TEXTURE_SCALE is
     * applied later in vertex.
     */
    private record Uv(float u1, float v1, float u2, float v2) {}
}
