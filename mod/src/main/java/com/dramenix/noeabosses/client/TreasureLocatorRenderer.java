/*
 * Renders the locator item as a shaded sphere, drawing one of two meshes that are both built once
 * when the class loads. A mesh places 14 node points over a unit sphere and colours each of its
 * 64×128 latitude/longitude quads by how close it lies to the nearest nodes. Borders between node
 * cells and rings around nodes are marked as circuit, which is green on the active mesh and dark
 * brown on the inactive one. Lighting and a highlight are baked into the vertex colours. At render
 * time TreasureLocatorClient.active picks the mesh, and a lit item also gets a glowing copy of its
 * circuit quads.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class TreasureLocatorRenderer extends BlockEntityWithoutLevelRenderer {
    public static final TreasureLocatorRenderer INSTANCE = new TreasureLocatorRenderer();
    /**
     * The texture serves only as a plain base: every vertex samples UV 0.5,0.5, so the baked
     * vertex colours decide the look.
     */
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/white_concrete.png");

    /**
     * The position is a point on the unit sphere and is also passed as the normal; radius scales
     * it at draw time.
     */
    private record Vertex(float x, float y, float z, float r, float g, float b, float radius, boolean circuit) {}
    /**
     * Each mesh holds 64 × 128 quads with 4 vertices each, which is 32768 vertices.
     */
    private static final Vertex[] INACTIVE = mesh(false);
    private static final Vertex[] ACTIVE = mesh(true);

    private TreasureLocatorRenderer() { super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_()); }

    private static Vertex[] mesh(boolean active) {
        // Node centres spread evenly over the sphere by the golden angle.
        var nodes = new ArrayList<Vec3>();
        for (int i = 0; i < 14; i++) {
            // y steps evenly from 13/14 down to -13/14, the angle advances by the golden angle
            // (about 137.5°), and h is the circle radius at that height.
            double y = 1.0 - 2.0 * (i + 0.5) / 14.0, a = i * 2.3999632297, h = Math.sqrt(1 - y * y);
            nodes.add(new Vec3(Math.cos(a) * h, y, Math.sin(a) * h));
        }
        var result = new ArrayList<Vertex>();
        // Corner offsets as (column, row) pairs, in the winding order used for each quad.
        int[][] corners = {{0,1},{1,1},{1,0},{0,0}};
        for (int row = 0; row < 64; row++) for (int col = 0; col < 128; col++) {
            // Samples at the cell centre: longitude spans 0..2π over 128 columns and latitude
            // spans -π/2..π/2 over 64 rows.
            double lon = (col + 0.5) * Math.PI / 64.0, lat = (row + 0.5) * Math.PI / 64.0 - Math.PI / 2.0;
            float x = (float)(Math.cos(lat) * Math.cos(lon)), y = (float)Math.sin(lat), z = (float)(Math.cos(lat) * Math.sin(lon));
            var v = new Vec3(x, y, z);
            // Closest and second-closest node; a small gap between them marks a border between cells.
            double best = -2, second = -2;
            for (var n : nodes) {
                // Dot product with the node: a larger value means a smaller angle, so that node is
                // closer.
                double d = v.m_82526_(n);
                if (d > best) { second = best; best = d; } else if (d > second) second = d;
            }
            // Angle in radians to the nearest node; the min keeps acos defined when rounding gives
            // a dot product just over 1.
            double node = Math.acos(Math.min(1.0, best));
            // A near tie between the two closest nodes lies on a cell border: for example best
            // 0.90 and second 0.87 give a gap of 0.03, which is under 0.035, so the quad is
            // circuit. A ring about 0.18 rad from a node also counts.
            boolean circuit = best - second < 0.035 || Math.abs(node - 0.18) < 0.038;
            // Uses the same tests with wider bands, so rim forms a light edge around each circuit
            // line.
            boolean rim = best - second < 0.055 || Math.abs(node - 0.18) < 0.060;
            // Colour priority is circuit, then rim, then the inner disc within 0.15 rad of a node,
            // then the base colour.
            int color = circuit ? (active ? 0x30E86B : 0x513414) : rim ? 0xF0C15B : node < 0.15 ? 0xB97D20 : 0xD9A238;
            // Diffuse term from a fixed light direction; that vector's length is about 0.92, so
            // shade runs from 0.57 up to about 0.97.
            float shade = (float)(0.57 + 0.43 * Math.max(0.0, 0.35 * x + 0.72 * y + 0.46 * z));
            // A sharp highlight with power 24, scaled by 0.40 and left off circuit quads; red gets
            // all of it, green 88% and blue 50%, which warms its colour.
            float spec = circuit ? 0.0f : (float)Math.pow(Math.max(0.0, -0.28 * x + 0.66 * y + 0.69 * z), 24) * 0.40f;
            float red = Math.min(1.0f, ((color >> 16 & 255) / 255.0f) * shade + spec);
            float green = Math.min(1.0f, ((color >> 8 & 255) / 255.0f) * shade + spec * 0.88f);
            float blue = Math.min(1.0f, ((color & 255) / 255.0f) * shade + spec * 0.50f);
            for (var q : corners) {
                // Corners are computed at the cell edges rather than the centre, so neighbouring
                // quads share positions exactly.
                double cl = (col + q[0]) * Math.PI / 64.0, cp = (row + q[1]) * Math.PI / 64.0 - Math.PI / 2.0;
                result.add(new Vertex((float)(Math.cos(cp) * Math.cos(cl)), (float)Math.sin(cp), (float)(Math.cos(cp) * Math.sin(cl)), red, green, blue, 0.300f, circuit));
            }
        }
        return result.toArray(Vertex[]::new);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        poseStack.m_85836_();
        // Centres the sphere in the item's unit box; the meshes' 0.3 radius keeps it inside.
        poseStack.m_85837_(0.5, 0.5, 0.5);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-18.0F));
        boolean lit = TreasureLocatorClient.active(stack);
        var out = buffers.m_6299_(RenderType.m_110446_(WHITE));
        for (var v : lit ? ACTIVE : INACTIVE) {
            out.m_252986_(poseStack.m_85850_().m_252922_(), v.x * v.radius, v.y * v.radius, v.z * v.radius)
                .m_85950_(v.r, v.g, v.b, 1.0f).m_7421_(0.5f, 0.5f).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(lit && v.circuit ? 0xF000F0 : light).m_252939_(poseStack.m_85850_().m_252943_(), v.x, v.y, v.z).m_5752_();
        }
        // Full-bright overlay just above the surface so the circuit lines glow.
        if (lit) {
            var glow = buffers.m_6299_(RenderType.m_110488_(WHITE));
            // All four corners of a quad share the circuit flag, so this filter keeps whole quads.
            // Pushing them out by 0.0004 keeps them from sitting exactly on the base surface.
            for (var v : ACTIVE) if (v.circuit)
                glow.m_252986_(poseStack.m_85850_().m_252922_(), v.x * (v.radius + 0.0004f), v.y * (v.radius + 0.0004f), v.z * (v.radius + 0.0004f))
                    .m_85950_(0.10f, 0.52f, 0.20f, 1.0f).m_7421_(0.5f, 0.5f).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(0xF000F0).m_252939_(poseStack.m_85850_().m_252943_(), v.x, v.y, v.z).m_5752_();
        }
        // Pops the pose pushed at the start, so callers get their transform back unchanged.
        poseStack.m_85849_();
    }
}
