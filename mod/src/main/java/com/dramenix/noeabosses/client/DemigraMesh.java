/*
 * Builds model parts out of flat-coloured boxes, tapered six-sided rods and eight-sided pointed
 * gems, all written as quads into one vertex consumer that uses a plain white texture. render
 * picks the pieces for a named part and variant, and hands every variant above 1 to DemigraSculpt,
 * which draws with the rod, gem and box helpers here. Each helper ends in face, which derives a
 * normal from the quad, shades it by how level it is, and scales coordinates from sixteenths of a
 * block to blocks.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

final class DemigraMesh {
    /**
     * A white texture leaves the per-vertex colour set in face as the visible colour, since
     * texture and vertex colour are multiplied.
     */
    private static final ResourceLocation MATERIAL =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/white_concrete.png");
    /**
     * Colours are packed as 0xRRGGBB with a zero top byte; face reads only the low 24 bits and
     * always writes alpha 1.
     */
    private static final int GOLD = 0x00D9BA60;
    private static final int DARK = 0x00282330;
    private static final int RUBY = 0x00B92C48;
    private static final int PANTS = 0x00174C69;

    /**
     * part selects pieces by exact name, and an unmatched name draws nothing; tick is only
     * forwarded to DemigraSculpt.
     */
    static void render(PoseStack pose, MultiBufferSource buffers, int light, String part, int variant, float tick) {
        // One consumer is obtained here and shared by every shape drawn below, or by
        // DemigraSculpt, in this call.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(MATERIAL));
        // Variants above 1 are drawn wholly by DemigraSculpt; the return keeps the shapes below
        // from being added on top of them.
        if (variant > 1) {
            DemigraSculpt.render(pose, consumer, light, part, variant, tick);
            return;
        }
        if ("head".equals(part)) {
            if (variant == 2) {
                box(pose, consumer, light, DARK, -2.35f, 1.3f, -4.08f, 2.35f, 2.15f, -3.98f);
                for (int side : new int[]{-1, 1}) {
                    rod(pose, consumer, light, 0x00F4E8CD, side * 1.6f, 2.0f, -4.2f, side * 1.45f, .65f,
                            -4.3f, .4f, .03f);
                }
            }
            if (variant > 1) {
                for (int side : new int[]{-1, 1}) {
                    rod(pose, consumer, light, DARK, side * 2.9f, 6.5f, -2.4f, side * 3.7f, 10.2f, -1.4f, 1.15f,
                            .8f);
                    rod(pose, consumer, light, DARK, side * 3.7f, 10.2f, -1.4f, side * 2.7f, 13.2f, -.6f, .8f, .04f);
                    if (variant == 2) {
                        rod(pose, consumer, light, GOLD, side * 2.9f, 6.6f, -3.35f, side * 3.6f, 10.1f, -2.1f,
                                .18f, .12f);
                    }
                }
            }
            if (variant == 2) {
                box(pose, consumer, light, GOLD, -4.0f, 5.4f, -4.3f, 4.0f, 6.1f, -3.9f);
                gem(pose, consumer, light, RUBY, 0f, 6.0f, -4.65f, .9f);
            }
            // On each side a gold rod hangs from y 3 to 1.1 at x plus or minus 4.1, with a gem of
            // radius 0.55 just below it at y 0.8.
            for (int side : new int[]{-1, 1}) {
                rod(pose, consumer, light, GOLD, side * 4.1f, 3.0f, -.6f, side * 4.1f, 1.1f, -.6f, .2f, .2f);
                gem(pose, consumer, light,
                        variant == 2 ? 0x0065C6BA : GOLD, side * 4.1f, .8f, -.6f, .55f);
            }
        } else if ("body".equals(part)) {
            if (variant == 2) {
                box(pose, consumer, light, 0x00E1DFC3, -4.75f, -11.8f, -3.31f, 4.75f, -1.1f, -3.08f);
                for (int side : new int[]{-1, 1}) {
                    rod(pose, consumer, light, GOLD, 0f, -4.2f, -3.5f, side * 4.5f, -2f, -3.5f, .18f, .18f);
                    rod(pose, consumer, light, GOLD, 0f, -4.2f, -3.5f, side * 3.8f, -7f, -3.5f, .17f, .13f);
                    rod(pose, consumer, light, GOLD, 0f, -8.0f, -3.5f, side * 3.7f, -9f, -3.5f, .13f, .08f);
                }
                gem(pose, consumer, light, GOLD, 0f, -4.2f, -3.7f, 1.25f);
                gem(pose, consumer, light, RUBY, 0f, -4.2f, -4.1f, .9f);
            } else {
                // The second gem is smaller and sits 0.3 further along negative z, layered over
                // the first.
                gem(pose, consumer, light, variant == 3 ? DARK : GOLD, 0f, -2.1f, -2.8f, 1.15f);
                gem(pose, consumer, light, variant == 3 ? 0x0057515E : RUBY, 0f, -2.1f, -3.1f, .8f);
            }
            // A band 8.4 wide, from y -12.2 to -10.3, across the full body depth of 5.
            box(pose, consumer, light, variant == 3 ? DARK : PANTS, -4.2f, -12.2f, -2.5f, 4.2f, -10.3f, 2.5f);
            if (variant == 3) {
                for (int side : new int[]{-1, 1}) {
                    rod(pose, consumer, light, GOLD, side * 1.1f, -11.0f, -2.7f, side * 4.6f, -6.2f, -2.7f,
                            .13f, .17f);
                    box(pose, consumer, light, DARK,
                            side < 0 ? -5.5f : 3.5f, -17.0f, -1.6f, side < 0 ? -3.5f : 5.5f, -9.5f, 1.6f);
                }
            }
        } else if (part.equals("left_arm") || part.equals("right_arm")) {
            // After the negation below, left_arm gives -1 and right_arm gives 1; shoulder then
            // shifts the arm pieces 1.05 toward that side.
            int side = part.equals("left_arm") ? 1 : -1;
            side = -side;
            float shoulder = side * 1.05f;
            if (variant == 2) {
                box(pose, consumer, light, 0x00E1E0CD, shoulder - 2.45f, -10.2f, -2.6f, shoulder + 2.45f,
                        -6.3f, 2.6f);
                rod(pose, consumer, light, DARK, shoulder + side * 1.8f, 1.0f, 0f,
                        shoulder + side * 4.4f, 4.1f, .4f, 1.05f, .02f);
                rod(pose, consumer, light, DARK, shoulder + side * 2f, -5.0f, .5f,
                        shoulder + side * 4.2f, -3.8f, 1f, .7f, .02f);
            } else {
                // A gold band 4.4 wide and 0.7 tall, centred on the shifted shoulder x, just below
                // y 0.
                box(pose, consumer, light, GOLD, shoulder - 2.2f, -1.2f, -2.18f, shoulder + 2.2f, -.5f, 2.18f);
                if (variant == 3) {
                    box(pose, consumer, light, DARK, shoulder - 2.25f, -10f, -2.25f, shoulder + 2.25f, -4.5f, 2.25f);
                    rod(pose, consumer, light, RUBY, shoulder - 1.8f, -9.6f, -2.5f,
                            shoulder + 1.8f, -4.9f, -2.5f, .16f, .16f);
                    rod(pose, consumer, light, RUBY, shoulder + 1.8f, -9.6f, -2.5f,
                            shoulder - 1.8f, -4.9f, -2.5f, .16f, .16f);
                }
            }
        } else if (part.equals("left_leg") || part.equals("right_leg")) {
            // Both legs get the same pieces: a pants box from y 0.05 down to -9.6, a foot box from
            // -9.5 to -12.1 that overlaps it by 0.1, and a thin stripe just outside the pants'
            // negative-z face.
            box(pose, consumer, light, PANTS, -2.2f, -9.6f, -2.28f, 2.2f, .05f, 2.28f);
            box(pose, consumer, light, variant == 2 ? 0x00DCDCCA : DARK, -2.15f, -12.1f, -2.7f, 2.15f, -9.5f,
                    2.25f);
            rod(pose, consumer, light, 0x0023617D, -1.5f, -8f, -2.32f, -.5f, -2f, -2.32f, .12f, .09f);
        }
    }

    /**
     * Fans eight triangles around a circle of radius r in the plane z, all meeting at an apex 0.65
     * r toward negative z. Each triangle is sent as a quad whose first and last corners are both
     * the apex, so face still gets a normal from its first three distinct corners. For i = 0 the
     * base edge runs from 0 to 45 degrees.
     */
    static void gem(PoseStack pose, VertexConsumer consumer, int light, int color,
            float x, float y, float z, float r) {
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4, b = (i + 1) * Math.PI / 4;
            face(pose, consumer, light, color, new float[]{
                    x, y, z - r * .65f,
                    x + (float) Math.cos(a) * r, y + (float) Math.sin(a) * r, z,
                    x + (float) Math.cos(b) * r, y + (float) Math.sin(b) * r, z,
                    x, y, z - r * .65f
            });
        }
    }

    /**
     * Builds an open-ended six-sided tube from a to b, with radius ra at a and rb at b, so a tiny
     * rb tapers to a point.
     */
    static void rod(PoseStack pose, VertexConsumer consumer, int light, int color, float ax, float ay,
            float az, float bx, float by, float bz, float ra, float rb) {
        Vector3f axis = new Vector3f(bx - ax, by - ay, bz - az).normalize();
        // side must be perpendicular to the axis, but crossing with world up gives a near-zero
        // vector when the axis is almost vertical, so an |axis.y| of 0.9 or more switches to the x
        // axis.
        Vector3f side = new Vector3f(axis).cross(Math.abs(axis.y) < .9
                ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0)).normalize();
        Vector3f up = new Vector3f(axis).cross(side).normalize();
        for (int i = 0; i < 6; i++) {
            // Six steps of 60 degrees; each quad uses the same two directions at both ends, scaled
            // by the radius at that end.
            double a = i * Math.PI / 3, b = (i + 1) * Math.PI / 3;
            Vector3f da = new Vector3f(side).mul((float) Math.cos(a)).fma((float) Math.sin(a), up);
            Vector3f db = new Vector3f(side).mul((float) Math.cos(b)).fma((float) Math.sin(b), up);
            face(pose, consumer, light, color, new float[]{
                    ax + da.x * ra, ay + da.y * ra, az + da.z * ra,
                    ax + db.x * ra, ay + db.y * ra, az + db.z * ra,
                    bx + db.x * rb, by + db.y * rb, bz + db.z * rb,
                    bx + da.x * rb, by + da.y * rb, bz + da.z * rb
            });
        }
    }

    /**
     * Writes the six faces between the two corners: the z1 and z2 faces, then x1 and x2, then y2
     * and y1. Swapping a corner pair reverses those faces' winding and so flips their normals.
     */
    static void box(PoseStack pose, VertexConsumer consumer, int light, int color, float x1, float y1, float z1,
            float x2, float y2, float z2) {
        face(pose, consumer, light, color, new float[]{x1, y1, z1, x1, y2, z1, x2, y2, z1, x2, y1, z1});
        face(pose, consumer, light, color, new float[]{x2, y1, z2, x2, y2, z2, x1, y2, z2, x1, y1, z2});
        face(pose, consumer, light, color, new float[]{x1, y1, z2, x1, y2, z2, x1, y2, z1, x1, y1, z1});
        face(pose, consumer, light, color, new float[]{x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2});
        face(pose, consumer, light, color, new float[]{x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1});
        face(pose, consumer, light, color, new float[]{x1, y1, z2, x1, y1, z1, x2, y1, z1, x2, y1, z2});
    }

    static void face(PoseStack pose, VertexConsumer consumer, int light, int color, float[] v) {
        Vector3f u = new Vector3f(v[3] - v[0], v[4] - v[1], v[5] - v[2]);
        Vector3f w = new Vector3f(v[6] - v[0], v[7] - v[1], v[8] - v[2]);
        Vector3f n = u.cross(w).normalize();
        // shade is 1 for faces with a vertical normal and 0.78 for upright walls, whatever the
        // normal's sign; RUBY's red channel 185 on a wall becomes 185 / 255 × 0.78, about 0.57.
        float shade = .78f + .22f * Math.abs(n.y);
        // The corners get texture coordinates (0,0), (1,0), (1,1), (0,1) in order, and positions
        // are divided by 16 to turn model units into blocks.
        for (int i = 0; i < 4; i++) {
            consumer.m_252986_(pose.m_85850_().m_252922_(), v[i * 3] / 16f, v[i * 3 + 1] / 16f,
                    v[i * 3 + 2] / 16f).m_85950_(((color >> 16) & 255) / 255f * shade,
                    ((color >> 8) & 255) / 255f * shade, (color & 255) / 255f * shade, 1f)
                    .m_7421_(i == 0 || i == 3 ? 0f : 1f, i < 2 ? 0f : 1f).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), n.x, n.y, n.z).m_5752_();
        }
    }

    private DemigraMesh() {}
}
