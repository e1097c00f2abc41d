/*
 * Draws a black hole as a small opaque core sphere, a tilted and animated accretion disc of banded
 * quads, and a set of full and partial photon rings, all sized as multiples of the core. seed
 * turns an x/z position into a stable long. The private render reads bit ranges of that long to
 * pick the disc's spin angle, its tilt and a time offset, so each hole looks different but stays
 * the same from frame to frame. render and preview share one path: preview fixes the distance at
 * 200 for full detail and uses a fixed tilt. discVertex, ring and vertex only emit vertices into
 * the consumer, four per quad, and blend mixes packed RGB colours.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V095CustomPlanetPolicy;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class BlackHoleVisual
{
    /**
     * Texture for the core sphere, drawn through the cutout type rather than the plasma type used
     * for the disc and rings.
     */
    public static final ResourceLocation WHITE
            = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/white_concrete.png");

    /**
     * The z bits are rotated by 23 before the XOR, so (x, z) and (z, x) give different inputs to
     * the mix. The same coordinates always give the same seed.
     */
    public static long seed(double x, double z)
    {
        return V095CustomPlanetPolicy.mix64(Double.doubleToLongBits(x)
                ^ Long.rotateLeft(Double.doubleToLongBits(z), 23));
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, float radius, float age, long seed, double distance)
    {
        render(pose, buffers, radius, age, seed, distance, false);
    }

    public static void preview(PoseStack pose, MultiBufferSource buffers, float radius, float age, long seed)
    {
        render(pose, buffers, radius, age, seed, 200.0D, true);
    }

    private static void render(PoseStack pose, MultiBufferSource buffers, float radius, float age, long seed, double distance,
                               boolean previewOrientation)
    {
        // Level of detail: at distance 500 this gives 56 segments and 26 bands, and at 1500 it
        // gives 24 segments and 12 bands. The core sphere then uses max(24, segments/2) by max(12,
        // segments/4), so it never drops below 24 by 12.
        int segments = distance < 400.0D ? 96 : distance < 1400.0D ? 56 : 24;
        int bands = distance < 700.0D ? 26 : 12;
        // Every disc and ring radius below is a multiple of core, which is 22% of radius.
        float core = radius * 0.22F;
        pose.m_85836_();
        pose.m_85841_(core, core, core);
        DeepSpaceSphereRenderer.drawSphere(pose, buffers.m_6299_(DeadSpaceVisibility.cutout(buffers, WHITE)), 0xF000F0,
                0, 1.0F, Math.max(24, segments / 2), Math.max(12, segments / 4));
        pose.m_85849_();
        VertexConsumer effects = buffers.m_6299_(BlackHoleRenderType.PLASMA);
        pose.m_85836_();
        // Preview uses a fixed 22 degree turn; otherwise the seed mod 360 picks the disc's spin
        // angle.
        if (previewOrientation)
        {
            pose.m_252781_(Axis.f_252529_.m_252977_(22.0F));
        }
        else
        {
            pose.m_252781_(Axis.f_252436_.m_252977_(Math.floorMod(seed, 360)));
        }
        // Tilt of 12 to 35 degrees from the seed's bits above 12; the rings apply the negative of
        // the same tilt later.
        pose.m_252781_(Axis.f_252403_.m_252977_(12 + Math.floorMod(seed >>> 12, 24)));
        PoseStack.Pose matrix = pose.m_85850_();
        // The seed adds an offset of 0 to 999, so holes with different seeds do not animate in
        // step.
        float time = age * 0.025F + Math.floorMod(seed >>> 20, 1000);
        for (int band = 0; band < bands; band++)
        {
            float t0 = band / (float) bands, t1 = (band + 1) / (float) bands;
            // The disc spans 1.32 to 4.47 core; with 26 bands each band is about 0.121 core wide.
            float r0 = core * (1.32F + 3.15F * t0), r1 = core * (1.32F + 3.15F * t1);
            for (int i = 0; i < segments; i++)
            {
                double a0 = Math.PI * 2.0D * i / segments, a1 = Math.PI * 2.0D * (i + 1) / segments;
                // The corners go inner-a0, outer-a0, outer-a1, inner-a1 so each group of four
                // forms one quad; keep this order and count.
                discVertex(effects, matrix, r0, a0, t0, time, core);
                discVertex(effects, matrix, r1, a0, t1, time, core);
                discVertex(effects, matrix, r1, a1, t1, time, core);
                discVertex(effects, matrix, r0, a1, t0, time, core);
            }
        }
        // Restores the frame so the disc's spin and tilt do not carry over into the rings.
        pose.m_85849_();
        pose.m_85836_();
        if (!previewOrientation)
        {
            // Only outside preview is the rings' frame turned by the orientation taken from the
            // running client; preview leaves the rings in the model frame.
            pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        }
        // Nudge the photon rings toward the viewer so they sit in front of the disc.
        pose.m_252880_(0.0F, 0.0F, core * 0.6F);
        pose.m_252781_(Axis.f_252403_.m_252977_(-12 - Math.floorMod(seed >>> 12, 24)));
        // Multiple unequal, offset photon shells.
        for (int band = 0; band < 7; band++)
        {
            // Band 0 runs from 1.015 to 1.041 core and band 6 starts at 1.165 core. Alpha is 0.88
            // times e to the power -0.7 times band, so it is 0.88 for band 0 and about 0.44 for
            // band 1.
            float r0 = core * (1.015F + band * 0.025F), r1 = r0 + core * 0.026F;
            ring(pose.m_85850_(), effects, r0, r1, segments, 1.0F, 0xFFD493, (float) (0.88D * Math.exp(-band * 0.7D)), 0.0D, Math.PI * 2.0D);
        }
        // Asymmetric partial arcs around the core.
        for (int band = 0; band < 9; band++)
        {
            // t runs from 0 to 8/9, so these arcs fill 1.22 to 1.74 core. Each pass draws two arcs
            // over separate angle ranges, one stretched vertically by 1.13 and one squashed to
            // 0.85, with alpha falling linearly as t grows.
            float t = band / 9.0F, r0 = core * (1.22F + t * 0.52F), r1 = core * (1.22F + (t + 1.0F / 9.0F) * 0.52F);
            ring(pose.m_85850_(), effects, r0, r1, segments, 1.13F, blend(0xFFEDBC, 0xBB4820, t), 0.44F * (1.0F - t), 0.13D, 3.0115926535897932D);
            ring(pose.m_85850_(), effects, core * (1.18F + t * 0.28F), core * (1.18F + (t + 1.0F / 9.0F) * 0.28F), segments, 0.85F,
                    0xFFA653, 0.15F * (1.0F - t), 3.271592653589793D, 6.153185307179586D);
        }
        pose.m_85849_();
    }

    private static void discVertex(VertexConsumer out, PoseStack.Pose pose, float radius, double angle, float t, float time, float core)
    {
        // The angle is shifted back by time over a divisor that grows from 0.6 at the inner edge
        // to 3.1 at the outer edge, so inner bands appear to orbit faster.
        double orbit = angle - time / (0.6D + t * 2.5D);
        double filament = Math.sin(orbit * 13.0D + t * 65.0F) + 0.45D * Math.sin(orbit * 31.0D - t * 41.0F);
        // filament lies within ±1.45, so the raw value is 0.78 ± 0.174 ± 0.10 before the clamp to
        // 0.35..1.
        float hot = (float) Mth.m_14008_(0.78D + 0.12D * filament + 0.10D * Math.cos(angle), 0.35D, 1.0D);
        int color = blend(0xFFF6DF, 0xEF641D, (float) Math.pow(t, 0.8D));
        // At t=0 and hot=1 alpha is 1; it reaches 0 at the outer edge whatever hot is.
        float alpha = (float) (Math.pow(1.0F - t, 0.85D) * (0.65D + 0.35D * hot));
        // A small vertical ripple of at most 0.025 core, shrinking to zero at the outer edge.
        float y = (float) Math.sin(orbit * 3.0D + t * 18.0F) * core * 0.025F * (1.0F - t);
        vertex(out, pose, (float) Math.cos(angle) * radius, y, (float) Math.sin(angle) * radius, color, alpha, hot);
    }

    private static void ring(PoseStack.Pose pose, VertexConsumer out, float inner, float outer, int segments, float height, int color,
                             float alpha, double start, double end)
    {
        for (int i = 0; i < segments; i++)
        {
            // Splits [start, end] into equal steps; for a full ring the last a1 equals the first
            // a0.
            double a0 = start + (end - start) * i / segments, a1 = start + (end - start) * (i + 1) / segments;
            float aa = alpha, ba = alpha;
            // A full 2π ring skips this. Shorter arcs scale alpha by sin to the power 0.65 over a
            // 0..π sweep: the factor is 0 at i=0 and 1 halfway through the arc.
            if (end - start < 5.969026041820607D)
            {
                // Taper only the ends of a partial ring.
                double p0 = Math.PI * i / segments, p1 = Math.PI * (i + 1) / segments;
                aa = (float) (aa * Math.pow(Math.sin(p0), 0.65D));
                ba = (float) (ba * Math.pow(Math.sin(p1), 0.65D));
            }
            // Ring quads lie in the z=0 plane; height scales y, which turns the circle into an
            // ellipse.
            vertex(out, pose, (float) Math.cos(a0) * inner, (float) Math.sin(a0) * inner * height, 0.0F, color, aa, 1.0F);
            vertex(out, pose, (float) Math.cos(a0) * outer, (float) Math.sin(a0) * outer * height, 0.0F, color, aa, 1.0F);
            vertex(out, pose, (float) Math.cos(a1) * outer, (float) Math.sin(a1) * outer * height, 0.0F, color, ba, 1.0F);
            vertex(out, pose, (float) Math.cos(a1) * inner, (float) Math.sin(a1) * inner * height, 0.0F, color, ba, 1.0F);
        }
    }

    private static int blend(int from, int to, float t)
    {
        // Each 8-bit channel is interpolated and truncated: t=0 returns from, t=1 returns to, and
        // no alpha byte is kept.
        int r = (int) Mth.m_14179_(t, (from >> 16) & 255, (to >> 16) & 255);
        int g = (int) Mth.m_14179_(t, (from >> 8) & 255, (to >> 8) & 255);
        int b = (int) Mth.m_14179_(t, from & 255, to & 255);
        return (r << 16) | (g << 8) | b;
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z, int color, float alpha, float bright)
    {
        // Colour is multiplied by alpha as well as bright, so faint vertices also turn dark. Every
        // vertex gets a fixed centre UV and the same full light value.
        bright *= alpha;
        out.m_252986_(pose.m_252922_(), x, y, z).m_85950_(((color >> 16) & 255) / 255.0F * bright, ((color >> 8) & 255) / 255.0F * bright,
                (color & 255) / 255.0F * bright, alpha).m_7421_(0.5F, 0.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }

    private BlackHoleVisual()
    {
    }
}
