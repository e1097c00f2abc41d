/*
 * Draws the void predator from geometry built in code rather than from a model. Each frame it
 * writes coloured ellipsoids, cones and triangles into one buffer that uses a plain white texture,
 * so vertex colour alone sets each part's look. Parts animate from the entity's age plus the
 * partial tick, and the whole figure fades as the entity's fade value climbs toward 40.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.VoidPredatorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class VoidPredatorRenderer extends EntityRenderer<VoidPredatorEntity> {
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    public VoidPredatorRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius turns off the ground shadow.
        this.f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(VoidPredatorEntity entity) {
        return WHITE;
    }

    @Override
    public void m_7392_(VoidPredatorEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffer, int light) {
        // The pop at the end undoes every transform applied below, so none of them carries over to
        // later renderers.
        pose.m_85836_();
        // The shape is built around a point six blocks above the entity and turned to follow its
        // yaw.
        pose.m_252880_(0.0F, 6.0F, 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        float age = entity.f_19797_ + partialTick;
        // Opacity falls linearly with fade: 0 gives full opacity, 20 gives 0.5, and 40 or more
        // gives 0, with the clamp keeping it from going negative.
        float alpha = Math.max(0.0F, 1.0F - entity.fade() / 40.0F);
        // wave swings between -2.3 and 2.3 and moves the two rear triangles and the side pieces'
        // outer points.
        float wave = (float) Math.sin(age * 0.045) * 2.3F;
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(WHITE));

        // Two large ellipsoids form the main mass. Behind them, seven segments from z 15 to 39
        // shrink in radius from 7 to 2.2 and sway sideways more the further back they sit.
        ellipsoid(pose, consumer, 0.0F, 0.0F, 2.0F, 13.0F, 11.0F, 22.0F, 0x080B12, alpha);
        ellipsoid(pose, consumer, 0.0F, 1.0F, -14.0F, 12.0F, 10.0F, 10.0F, 0x101522, alpha);
        for (int i = 0; i < 7; i++) {
            float radius = 7.0F - i * 0.8F;
            float x = (float) Math.sin(age * 0.07 - i * 0.6) * (i * 0.7F);
            ellipsoid(pose, consumer, x, -i * 0.18F, 15 + i * 4, radius,
                    6.0F - i * 0.6F, 6.0F, 0x090D18, alpha);
        }

        triangle(pose, consumer, new Vec3(wave, 0.0, 41.0), new Vec3(wave - 15.0F, 12.0, 52.0),
                new Vec3(wave + 2.0F, -2.0, 47.0), 0x101D2C, alpha);
        triangle(pose, consumer, new Vec3(wave, 0.0, 41.0), new Vec3(wave + 15.0F, -12.0, 52.0),
                new Vec3(wave - 2.0F, 2.0, 47.0), 0x101D2C, alpha);
        // side runs -1 then 1, mirroring each side triangle, its five cones and its three stacked
        // ellipsoid groups across x.
        for (int side : new int[] {-1, 1}) {
            triangle(pose, consumer, new Vec3(side * 9, -1.0, -5.0), new Vec3(side * 30, -8.0F + wave, 10.0),
                    new Vec3(side * 9, -6.0, 20.0), 0x111D2B, alpha);
            for (int i = 0; i < 5; i++) {
                cone(pose, consumer, new Vec3(side * (7 + i), -2.0, 2 + i * 3),
                        new Vec3(side * (26 - i), -9.0F + wave, 12 + i * 3), 0.45, 0x1A2D3A, alpha);
            }
            for (int i = 0; i < 3; i++) {
                float ex = side * (9.4F - i * 1.5F), ey = 4.0F + i * 2.3F, ez = -19.4F + i * 2.0F;
                // Each group is a bright core, a thin dark ellipsoid 0.85 further along -z, and a
                // larger shell at 12% opacity that acts as a glow.
                ellipsoid(pose, consumer, ex, ey, ez, 1.7F, 1.05F, 0.95F, 0x7FFFF0, alpha);
                ellipsoid(pose, consumer, ex, ey, ez - 0.85F, 0.30F, 0.78F, 0.15F, 0x001017, alpha);
                ellipsoid(pose, consumer, ex, ey, ez, 2.5F, 1.65F, 1.45F, 0x42E5EC, 0.12F * alpha);
            }
        }

        // The opening stays 8 tall while the sine is negative. While the sine is positive it grows
        // with the sine's cube to at most 10, so it widens in short bursts.
        float mouth = 8.0F + (float) Math.pow(Math.max(0.0, Math.sin(age * 0.035)), 3.0) * 2.0F;
        ellipsoid(pose, consumer, 0.0F, -2.0F, -23.0F, 9.4F, mouth, 2.8F, 0x000105, alpha);
        for (int row = 0; row < 2; row++) {
            for (int i = 0; i < 28; i++) {
                double angle = Math.PI * 2.0 * i / 28.0 + row * 0.10;
                double x = Math.cos(angle) * (9.0 - row * 0.7);
                double y = Math.sin(angle) * (mouth - row * 0.6) - 2.0;
                // Cone lengths cycle through 2.3, 2.95, 3.6 and 4.25 with i modulo 4. Each tip is
                // pulled toward the centre in x by length/10 of its offset, and in y the signum
                // sends upper-half tips down and lower-half tips up.
                double length = 2.3 + (i % 4) * 0.65;
                cone(pose, consumer, new Vec3(x, y, -24.0 - row * 0.9),
                        new Vec3(x * (1.0 - length / 10.0), y - Math.signum(Math.sin(angle)) * length,
                                -25.7 - row * 0.7), row == 0 ? 0.43 : 0.24,
                        row == 0 ? 0xDFFFF3 : 0x79BEBE, alpha);
            }
        }

        // Eight tapering cones rise from here along a sine arch that peaks near y 26 and ends 22
        // further along -z. point carries each segment's end into the next, so after the loop it
        // holds the tip.
        Vec3 point = new Vec3(0.0, 8.0, -10.0);
        for (int i = 1; i <= 8; i++) {
            double t = i / 8.0;
            Vec3 next = new Vec3(Math.sin(age * 0.045) * t * 2.0,
                    8.0 + Math.sin(t * Math.PI * 0.85) * 18.0, -10.0 - t * 22.0);
            cone(pose, consumer, point, next, 0.48 - t * 0.25, 0x18333E, alpha);
            point = next;
        }
        // orb pulses between 0.84 and 1.0 and scales only the inner sphere; the two outer shells
        // keep a fixed size at 12% and 4.5% opacity.
        float orb = 0.92F + (float) Math.sin(age * 0.065) * 0.08F;
        ellipsoid(pose, consumer, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_,
                2.1F * orb, 2.5F * orb, 2.1F * orb, 0xD5FFF2, alpha);
        ellipsoid(pose, consumer, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_,
                3.5F, 4.0F, 3.5F, 0x57F1EA, alpha * 0.12F);
        ellipsoid(pose, consumer, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_,
                5.5F, 6.0F, 5.5F, 0x28ABB9, alpha * 0.045F);
        for (int i = 0; i < 9; i++) {
            ellipsoid(pose, consumer, 0.0F, 10.0F - i * 0.5F, i * 4 - 3, 0.35F, 0.30F, 0.60F,
                    0x3B7B88, alpha * 0.6F);
        }
        pose.m_85849_();
    }

    private static void ellipsoid(PoseStack pose, VertexConsumer c, float cx, float cy, float cz,
                                  float rx, float ry, float rz, int color, float a) {
        // Ten latitude bands from -90 to 90 degrees times twenty longitude steps give 200
        // four-vertex faces. Each corner is a unit-sphere point scaled per axis by rx, ry and rz
        // and then offset to the centre.
        for (int lat = 0; lat < 10; lat++) {
            for (int lon = 0; lon < 20; lon++) {
                double t0 = Math.PI * 2.0 * lon / 20.0, t1 = Math.PI * 2.0 * (lon + 1) / 20.0;
                double p0 = -Math.PI / 2.0 + Math.PI * lat / 10.0, p1 = -Math.PI / 2.0 + Math.PI * (lat + 1) / 10.0;
                Vec3[] quad = {
                        new Vec3(cx + rx * Math.cos(p0) * Math.cos(t0), cy + ry * Math.sin(p0), cz + rz * Math.cos(p0) * Math.sin(t0)),
                        new Vec3(cx + rx * Math.cos(p1) * Math.cos(t0), cy + ry * Math.sin(p1), cz + rz * Math.cos(p1) * Math.sin(t0)),
                        new Vec3(cx + rx * Math.cos(p1) * Math.cos(t1), cy + ry * Math.sin(p1), cz + rz * Math.cos(p1) * Math.sin(t1)),
                        new Vec3(cx + rx * Math.cos(p0) * Math.cos(t1), cy + ry * Math.sin(p0), cz + rz * Math.cos(p0) * Math.sin(t1))
                };
                vertex(pose, c, quad[0], color, a);
                vertex(pose, c, quad[1], color, a);
                vertex(pose, c, quad[2], color, a);
                vertex(pose, c, quad[3], color, a);
            }
        }
    }

    private static void cone(PoseStack pose, VertexConsumer c, Vec3 a, Vec3 b, double radius, int color, float alpha) {
        // Builds two unit vectors perpendicular to the axis. If the axis is nearly vertical, its
        // cross product with up is close to zero, so the x axis is crossed instead to avoid
        // normalising a zero vector.
        Vec3 direction = b.m_82546_(a).m_82541_();
        Vec3 x = direction.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (x.m_82556_() < 0.001) x = direction.m_82537_(new Vec3(1.0, 0.0, 0.0));
        x = x.m_82541_();
        Vec3 z = direction.m_82537_(x).m_82541_();
        // Seven triangles fan from a circle of the given radius around a to the single tip b, so
        // the cone has no base cap.
        for (int i = 0; i < 7; i++) {
            double one = Math.PI * 2.0 * i / 7.0, two = Math.PI * 2.0 * (i + 1) / 7.0;
            triangle(pose, c, a.m_82549_(x.m_82490_(Math.cos(one) * radius)).m_82549_(z.m_82490_(Math.sin(one) * radius)),
                    a.m_82549_(x.m_82490_(Math.cos(two) * radius)).m_82549_(z.m_82490_(Math.sin(two) * radius)),
                    b, color, alpha);
        }
    }

    /**
     * Four vertices are written with the last corner repeated, so one triangle fills a face slot
     * in the same four-vertex stream that ellipsoid uses.
     */
    private static void triangle(PoseStack pose, VertexConsumer c, Vec3 a, Vec3 b, Vec3 d, int color, float alpha) {
        vertex(pose, c, a, color, alpha);
        vertex(pose, c, b, color, alpha);
        vertex(pose, c, d, color, alpha);
        vertex(pose, c, d, color, alpha);
    }

    private static void vertex(PoseStack pose, VertexConsumer c, Vec3 p, int rgb, float alpha) {
        // The 0xRRGGBB colour is split into bytes, and alpha becomes 0 to 255 by truncation, so
        // 0.5 gives 127. Every vertex gets the texture's centre coordinate, no overlay, the same
        // fixed light value and an upward normal.
        c.m_252986_(pose.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, (int) (255.0F * alpha))
                .m_7421_(0.5F, 0.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(pose.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }
}
