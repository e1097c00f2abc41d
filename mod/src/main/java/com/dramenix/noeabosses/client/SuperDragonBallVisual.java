/*
 * Builds a dragon ball from raw geometry: a flat red star shape for each star, placed by
 * SuperDragonBallGeometry, inside a translucent orange sphere. Everything is built on a unit
 * sphere that is scaled by radius and rocked slowly around the vertical axis. The eye vector is
 * rotated into the same frame so the glass alpha, brighter at the silhouette and at one fixed
 * highlight, follows the viewer. Stars use the surface buffer from DeadSpaceVisibility, and the
 * shell uses the Glass render type declared here.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.SuperDragonBallGeometry;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

/** Procedural dragon ball: translucent glass shell with one to seven stars inside. */
public final class SuperDragonBallVisual {
    public static void render(
            PoseStack poseStack, MultiBufferSource buffers, int stars, float radius, float age,
            Vec3 eye, int segments) {
        // Clamps the count to 1..7, so SuperDragonBallGeometry is only asked for layouts it can
        // place.
        stars = Math.max(1, Math.min(7, stars));
        poseStack.m_85836_();
        poseStack.m_85841_(radius, radius, radius);
        // Sways up to 12 degrees either way; with age*0.002 radians one full sway takes about 3142
        // ticks.
        float rotation = 12.0F * (float) Math.sin(age * 0.002);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation));
        // Rotates the eye vector about the y axis, y unchanged, into the swayed frame of the mesh
        // normals. Normalising it makes each dot product below a plain cosine.
        double angle = Math.toRadians(-rotation);
        eye = new Vec3(
                eye.f_82479_ * Math.cos(angle) + eye.f_82481_ * Math.sin(angle),
                eye.f_82480_,
                -eye.f_82479_ * Math.sin(angle) + eye.f_82481_ * Math.cos(angle)).m_82541_();

        VertexConsumer out = buffers.m_6299_(DeadSpaceVisibility.surface(buffers, BlackHoleVisual.WHITE));
        for (double[] center : SuperDragonBallGeometry.centers(stars)) {
            star(poseStack, out, center[0], center[1], SuperDragonBallGeometry.starRadius(stars));
        }

        out = buffers.m_6299_(Glass.TYPE);
        // Half as many latitude rows as longitude steps, so with 48 segments both steps are 7.5
        // degrees.
        int rows = segments / 2;
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < segments; i++) {
                // Each CosmicMesh.Q offset picks one corner of the current cell, giving the four
                // vertices of a quad.
                for (int[] q : CosmicMesh.Q) {
                    // Latitude runs from -pi/2 at j+q=0 to pi/2 at j+q=rows, covering pole to
                    // pole.
                    double lat = Math.PI * ((j + q[1]) / (double) rows - 0.5);
                    double a = (i + q[0]) * Math.PI * 2.0 / segments;
                    Vec3 n = new Vec3(
                            Math.cos(lat) * Math.cos(a),
                            Math.sin(lat),
                            Math.cos(lat) * Math.sin(a));
                    double facing = n.m_82526_(eye);
                    // Cubed so the glow stays low until near the edge: facing 1 gives 0, facing
                    // 0.5 gives 0.125, and facing 0 gives 1.
                    double rim = Math.pow(1.0 - Math.abs(facing), 3.0);
                    // The exponent of 75 confines the highlight to normals very close to a fixed
                    // light direction. Beyond 0.15 the colour switches to the pale tint, and alpha
                    // ranges from 0.12 face-on to 0.77 at the rim before shine is added.
                    double shine = Math.pow(Math.max(0.0, n.m_82526_(
                            new Vec3(-0.38, 0.7, -0.6).m_82541_())), 75.0);
                    int color = shine > 0.15 ? 0xFFF1B8 : 0xFF9B19;
                    CosmicMesh.vertex(out, poseStack, n, color,
                            (float) (0.12 + rim * 0.65 + shine * 0.65));
                }
            }
        }
        poseStack.m_85849_();
    }

    /**
     * Builds a star of 10 points, alternating full radius and 0.43 of it, starting at the top and
     * stepping 36 degrees. It has a raised front and back and a side band joining them.
     */
    private static void star(PoseStack poseStack, VertexConsumer out,
                             double x, double y, float radius) {
        Vec3[] edge = new Vec3[10];
        for (int i = 0; i < 10; i++) {
            double a = Math.PI / 2.0 + i * Math.PI / 5.0;
            double r = radius * (i % 2 == 0 ? 1.0 : 0.43);
            edge[i] = new Vec3(x + Math.cos(a) * r, y + Math.sin(a) * r, 0.0);
        }
        // Each face is a fan of 10 triangles rising to an apex at z of plus or minus 0.085. The
        // corner order is swapped for each side so both faces wind outward, and alternating
        // colours make the points look faceted.
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < 10; i++) {
                Vec3 a = edge[i];
                Vec3 b = edge[(i + 1) % 10];
                CosmicMesh.triangle(out, poseStack,
                        new Vec3(x, y, side * 0.085),
                        (side > 0 ? a : b).m_82520_(0, 0, side * 0.035),
                        (side > 0 ? b : a).m_82520_(0, 0, side * 0.035),
                        i % 2 == 0 ? 0xF13A18 : 0xA9160F,
                        1.0F);
            }
        }
        // Side band: one quad per edge between z -0.035 and +0.035, four vertices each, joining
        // the two face rims.
        for (int i = 0; i < 10; i++) {
            Vec3 a = edge[i];
            Vec3 b = edge[(i + 1) % 10];
            CosmicMesh.vertex(out, poseStack, a.m_82520_(0, 0, -0.035),
                    0x7A130B, 1.0F);
            CosmicMesh.vertex(out, poseStack, b.m_82520_(0, 0, -0.035),
                    0x7A130B, 1.0F);
            CosmicMesh.vertex(out, poseStack, b.m_82520_(0, 0, 0.035),
                    0x7A130B, 1.0F);
            CosmicMesh.vertex(out, poseStack, a.m_82520_(0, 0, 0.035),
                    0x7A130B, 1.0F);
        }
    }

    private SuperDragonBallVisual() {
    }

    /**
     * Extends RenderStateShard only to reach its protected shard constants; it builds a
     * translucent quad type textured with BlackHoleVisual.WHITE.
     */
    private static final class Glass extends RenderStateShard {
        static final RenderType TYPE = RenderType.m_173215_("noea_dragon_ball_glass",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                65536,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_234323_)
                        .m_173290_(new TextureStateShard(BlackHoleVisual.WHITE, false, false))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110671_(f_110152_)
                        .m_110677_(f_110154_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110114_)
                        .m_110691_(false));

        private Glass() {
            super("noea_glass", () -> {}, () -> {});
        }
    }
}
