/*
 * Draws a tapered tail as six axis-aligned boxes, each written straight to a vertex consumer as
 * six single-coloured quads. render fixes each box's centre, start depth, half-size and length in
 * pixel units. section turns one box into corner coordinates and emits its faces. quad gives the
 * four corners a full 0..1 UV square, and vertex scales positions by PIXEL and splits the tint
 * into channels.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class FormTailMesh {
    /**
     * Pixel-to-model scale: a coordinate of 16 becomes 1.0 in the pose's space.
     */
    private static final float PIXEL = 0.0625f;

    private FormTailMesh() {
    }

    static void render(PoseStack poses, VertexConsumer vertices, int light, int tint, boolean thick) {
        // Every section's half-size is a fraction of this width, so a thick tail widens all six
        // boxes; e.g. thick gives 1.65 and a last-section half-size of 1.65 * 0.40 = 0.66 pixels.
        float width = thick ? 1.65f : 1.35f;
        // Sections run in order along +Z, and each startZ lies inside the previous box (1.7 + 5.1
        // = 6.8 > 5.7), so neighbouring boxes overlap and leave no gap as the centre Y climbs
        // toward -2.5.
        section(poses, vertices, light, tint, -0.100f, -10.5f, 1.700f, width, width, 5.100f);
        section(poses, vertices, light, tint, 0.000f, -10.2f, 5.700f, width * 0.92f, width * 0.92f, 5.000f);
        section(poses, vertices, light, tint, 0.150f, -9.2f, 9.800f, width * 0.82f, width * 0.82f, 4.800f);
        section(poses, vertices, light, tint, 0.350f, -7.5f, 13.700f, width * 0.70f, width * 0.70f, 4.500f);
        section(poses, vertices, light, tint, 0.550f, -5.2f, 17.200f, width * 0.56f, width * 0.56f, 4.000f);
        section(poses, vertices, light, tint, 0.700f, -2.5f, 20.100f, width * 0.40f, width * 0.40f, 3.200f);
    }

    private static void section(
        PoseStack poses, VertexConsumer out, int light, int tint,
        float centerX, float centerY, float startZ, float halfX, float halfY, float length
    ) {
        // Half-sizes extend both ways from the centre, so a box is 2 * halfX wide, while length
        // grows only toward +Z from startZ.
        float minX = centerX - halfX;
        float maxX = centerX + halfX;
        float minY = centerY - halfY;
        float maxY = centerY + halfY;
        float minZ = startZ;
        float maxZ = startZ + length;
        PoseStack.Pose pose = poses.m_85850_();
        Matrix4f position = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();

        // Each face lists its corners in a fixed winding with a matching unit normal, and corner
        // order decides which UV corner each point gets in quad.
        quad(position, normal, out, light, tint, 0f, -1f, 0f,
            maxX, minY, maxZ, minX, minY, maxZ, minX, minY, minZ, maxX, minY, minZ);
        quad(position, normal, out, light, tint, 0f, 1f, 0f,
            maxX, maxY, minZ, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ);
        quad(position, normal, out, light, tint, -1f, 0f, 0f,
            minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ);
        quad(position, normal, out, light, tint, 0f, 0f, -1f,
            maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ);
        quad(position, normal, out, light, tint, 1f, 0f, 0f,
            maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ);
        quad(position, normal, out, light, tint, 0f, 0f, 1f,
            minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ);
    }

    private static void quad(
        Matrix4f position, Matrix3f normal, VertexConsumer out, int light, int tint,
        float nx, float ny, float nz, float... xyz
    ) {
        // Corners get UVs (0,1), (1,1), (1,0), (0,0), so every face maps the whole texture
        // whatever the box size.
        vertex(position, normal, out, light, tint, xyz, 0, 0f, 1f, nx, ny, nz);
        vertex(position, normal, out, light, tint, xyz, 3, 1f, 1f, nx, ny, nz);
        vertex(position, normal, out, light, tint, xyz, 6, 1f, 0f, nx, ny, nz);
        vertex(position, normal, out, light, tint, xyz, 9, 0f, 0f, nx, ny, nz);
    }

    private static void vertex(
        Matrix4f position, Matrix3f normal, VertexConsumer out, int light, int tint,
        float[] xyz, int offset, float u, float v, float nx, float ny, float nz
    ) {
        // Tint is read as 0xRRGGBB; bits above 24 are dropped and alpha is always 255. For
        // example, 0x123456 gives 18, 52, 86.
        int red = tint >>> 16 & 0xFF;
        int green = tint >>> 8 & 0xFF;
        int blue = tint & 0xFF;
        out.m_252986_(position, xyz[offset] * PIXEL, xyz[offset + 1] * PIXEL, xyz[offset + 2] * PIXEL)
            .m_6122_(red, green, blue, 255)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(normal, nx, ny, nz)
            .m_5752_();
    }
}
