/*
 * Draws planets, moons, gas giants and stars in two ways: render() builds lit 3D spheres into a
 * MultiBufferSource, and sky() draws flat textured discs right away through the Tesselator. Both
 * pick the surface map through texture() and the colour through surfaceTint() and starColor().
 * Both then add extras by kind: a cloud layer for kinds 0 and 3 when the terrain palette is 0,
 * rings for kind 3 (a second alien set for palette 17), and a corona or halo for kind 4 stars.
 * Seed values choose map variants, spin offsets and ring tilt, so a body looks the same every
 * frame.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CanonicalSolarSystem;
import com.dramenix.noeabosses.CelestialLightModel;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.ExoticWorlds;
import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.PlanetSurfaceStyle;
import com.dramenix.noeabosses.V1Config;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class CelestialVisual {
    /**
     * Star colours, always indexed through floorMod(palette, 6).
     */
    private static final int[] STAR = {0xFFF0B0, 0xFFD096, 0xF5FBFF, 0xA4D9FF, 0xFF986B, 0xFFBD7F};
    /**
     * Atmosphere rim colours, used by air() after its special palettes.
     */
    private static final int[] AIR = {0x75BAFF, 0xE7A078, 0xB2DFF4, 0xBD9CEF, 0x6CE6D7, 0xF4D2A3};
    private static ResourceLocation map(String name) {
        return ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/entity/deep_space/atlas_v3/" + name + ".png");
    }
    /**
     * floorMod keeps negative palettes in range: palette -1 gives index 5, which is 0xFFBD7F.
     */
    public static int starColor(int palette) {
        return STAR[Math.floorMod(palette, 6)];
    }
    /**
     * Checks run in order: original ids, then stars, moons, gas giants, and everything else as a
     * world map. The variant v is floorMod(seed, 4). For example kind 2, seed 10 and palette 8
     * give gas_2_2.
     */
    public static ResourceLocation texture(long id, long seed, int kind, int palette) {
        if (original(id)) return DeepSpaceSphereRenderer.Planet.textureFor(id, kind);
        if (kind == 4) return map("photosphere");
        int v = Math.floorMod(seed, 4);
        if (kind == 1) {
            ResourceLocation fallback = map("moon_" + v);
            // With the matched-maps setting on, the atlas map goes to PlanetSurfaceTextures as the
            // fallback argument; with it off, the atlas map is used directly.
            return V1Config.value(V1Config.SURFACE_MATCHED_MAPS)
                    ? PlanetSurfaceTextures.texture(id, seed, palette, true, fallback) : fallback;
        }
        if (kind == 2) return map("gas_" + Math.floorMod(palette, 6) + "_" + v);
        // MARS_ID always uses world palette 1, whatever palette is passed.
        int p = id == CanonicalSolarSystem.MARS_ID ? 1 : Math.floorMod(palette, 6);
        ResourceLocation fallback = map("world_" + p + "_" + v);
        return V1Config.value(V1Config.SURFACE_MATCHED_MAPS)
                ? PlanetSurfaceTextures.texture(id, seed, palette, fallback) : fallback;
    }
    /**
     * These ids take their textures from DeepSpaceSphereRenderer.Planet and never get the
     * generated cloud layer.
     */
    public static boolean original(long id) {
        return id == DeepSpaceTravel.HOME_EARTH_ID || id == DeepSpaceTravel.HOME_MOON_ID || id == CanonicalSolarSystem.NAMEK_ID;
    }
    /**
     * Returns 1.0 until the client config spec is loaded, so drawing works before the config
     * exists.
     */
    private static float glow() { return (float)(NoeaClientConfig.SPEC.isLoaded() ? NoeaClientConfig.STAR_GLOW.get() : 1.0); }
    private static float coronaSize() { return (float)(NoeaClientConfig.SPEC.isLoaded() ? NoeaClientConfig.STAR_CORONA_SIZE.get() : 2.8); }
    /**
     * White leaves the texture unchanged, so only stars are tinted.
     */
    public static int surfaceTint(int kind, int palette) { return kind == 4 ? starColor(palette) : 0xFFFFFF; }
    /**
     * Exotic palettes win first, then fixed colours for 7 and 6; only after that does AIR apply,
     * with one fixed id always given index 0.
     */
    public static int air(long id, int palette) {
        if (ExoticWorlds.planet(palette)) return ExoticWorlds.color(palette);
        if (palette == 7) return 0x96BB65;
        if (palette == 6) return 0xBCA9F1;
        return AIR[id == DeepSpaceTravel.HOME_EARTH_ID ? 0 : Math.floorMod(palette, 6)];
    }
    /**
     * The pose is pushed and scaled by radius, so the surface, cloud and atmosphere meshes are
     * built at unit size. It is popped before rings, corona and prominences, which multiply by
     * radius themselves.
     */
    public static void render(PoseStack p, MultiBufferSource buf, long id, long seed, int kind, int palette, float radius, float age, int lod, Vec3 sun, Vec3 camera) {
        // Detail never drops below 8, whatever the caller passes.
        lod = Math.max(8, lod);
        boolean star = kind == 4;
        // Spin in degrees, for example age 100 and seed 370 give 8 + 10 = 18.
        float spin = age * 0.08F + Math.floorMod(seed, 360);
        p.m_85836_(); p.m_85841_(radius, radius, radius); p.m_252781_(Axis.f_252436_.m_252977_(spin));
        // Sun and camera directions are normalised and turned by -spin about Y into the spinning
        // sphere's own frame. Dot products with the unrotated mesh positions then match world
        // directions.
        double turn = Math.toRadians(-spin); Vec3 localSun = rotate(sun.m_82541_(), turn), eye = rotate(camera.m_82541_(), turn);
        // The star shader is used only when a shader pack is active and the shader has loaded; its
        // StarTime uniform gets age divided by 20.
        boolean shaderStar = star && ShaderPackCompatibility.active() && CelestialShaders.star() != null;
        if (shaderStar) { Uniform time = CelestialShaders.star().m_173348_("StarTime"); if (time != null) time.m_5985_(age / 20.0F); }
        // Stars pass a null sun, so every vertex gets full light.
        sphere(p, buf.m_6299_(shaderStar ? CelestialRenderType.STAR : DeadSpaceVisibility.surface(buf, texture(id, seed, kind, palette))), lod, 1.0F, surfaceTint(kind, palette), star ? null : localSun, 1.0F);
        if (kind == 0 || kind == 3) {
            int ground = PlanetSurfaceStyle.terrainPalette(palette);
            boolean customGround = !original(id) && ground == 0;
            if (customGround) {
                // The nested push spins the clouds at their own slower rate. They sit at 1.012
                // radius, just above the surface, with alpha 0.8.
                p.m_85836_(); p.m_252781_(Axis.f_252436_.m_252977_(age * 0.014F));
                sphere(p, buf.m_6299_(RenderType.m_234338_(map("cloud_" + Math.floorMod(seed, 4)))), lod, 1.012F, 0xFFFFFF, localSun, 0.8F); p.m_85849_();
            }
        }
        // Moons, stars and detail below 22 get no atmosphere; its mesh detail is capped at 32.
        if (kind != 1 && !star && lod >= 22) atmosphere(p, buf, Math.min(32, lod), air(id, palette), eye, localSun);
        p.m_85849_();
        if (kind == 3) {
            rings(p, buf, radius, seed, Math.max(24, lod), false);
            if (palette == 17) rings(p, buf, radius, seed, Math.max(24, lod), true);
        }
        if (star) {
            corona(p, buf, radius, starColor(palette), age, seed, lod);
            // Prominences need detail of at least 32 and a positive glow setting.
            if (lod >= 32 && glow() > 0) prominences(p, buf, radius, starColor(palette), age, seed);
        }
    }
    /**
     * Rotates about the Y axis and leaves y unchanged, so turn π/2 maps (1,0,0) to (0,0,-1).
     */
    private static Vec3 rotate(Vec3 v, double turn) { return new Vec3(v.f_82479_ * Math.cos(turn) + v.f_82481_ * Math.sin(turn), v.f_82480_, -v.f_82479_ * Math.sin(turn) + v.f_82481_ * Math.cos(turn)); }
    /**
     * Each mesh vertex position doubles as its normal. Light is 0.14 + 0.86·max(0, n·sun), so the
     * side facing the sun gets 1.0 and the night side keeps 0.14.
     */
    private static void sphere(PoseStack p, VertexConsumer out, int lod, float radius, int tint, Vec3 sun, float alpha) {
        for (CelestialMesh.Vertex v : CelestialMesh.sphere(lod)) {
            float light = sun == null ? 1 : (float)(0.14 + 0.86 * Math.max(0, v.x() * sun.f_82479_ + v.y() * sun.f_82480_ + v.z() * sun.f_82481_));
            vertex(out, p.m_85850_(), v.x() * radius, v.y() * radius, v.z() * radius, v.u(), v.v(), tint, light, alpha);
        }
    }
    /**
     * Corner offsets: the first index steps the angle, the second steps the radius or band, so
     * four vertices make one quad.
     */
    private static final int[][] QUAD = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    /**
     * Three shells at radius 1.025, 1.043 and 1.061. The fade goes with rim⁴, so only the edges
     * glow. For example facing 0.5 gives rim 0.5, so the innermost shell gets 0.0625 × 0.055
     * without a shader pack, then is scaled by a sun term from 0.35 to 1. The fade is passed as
     * the light factor, so it scales the tint while vertex alpha stays 1.
     */
    private static void atmosphere(PoseStack p, MultiBufferSource buf, int lod, int tint, Vec3 eye, Vec3 sun) {
        VertexConsumer out = buf.m_6299_(ShaderPackCompatibility.active() ? BlackHoleRenderType.WORLD_PLASMA : BlackHoleRenderType.PLASMA);
        for (int i = 0; i < 3; i++) {
            float r = 1.025F + i * 0.018F;
            for (CelestialMesh.Vertex v : CelestialMesh.sphere(lod)) {
                double facing = v.x() * eye.f_82479_ + v.y() * eye.f_82480_ + v.z() * eye.f_82481_;
                double rim = Math.max(0, 1 - Math.abs(facing));
                float alpha = (float)(rim * rim * rim * rim * ((ShaderPackCompatibility.active() ? 0.24 : 0.055) / (i + 1))
                        * (0.35 + 0.65 * Math.max(0, v.x() * sun.f_82479_ + v.y() * sun.f_82480_ + v.z() * sun.f_82481_)));
                vertex(out, p.m_85850_(), v.x() * r, v.y() * r, v.z() * r, 0.5F, 0.5F, tint, alpha, 1.0F);
            }
        }
    }
    /**
     * Tilt is 22 + floorMod(seed >>> 8, 18), so 22 to 39 degrees; alien rings are fixed at -38.
     * Bands 10, 11 and 19 are skipped to leave gaps. Band i runs from (1.28 + 0.025i)·radius and
     * is 0.024·radius wide: band 0 covers 1.28r to 1.304r.
     */
    private static void rings(PoseStack p, MultiBufferSource buf, float radius, long seed, int lod, boolean alien) {
        p.m_85836_(); p.m_252781_(Axis.f_252436_.m_252977_(Math.floorMod(seed, 360))); p.m_252781_(Axis.f_252403_.m_252977_(alien ? -38 : 22 + Math.floorMod(seed >>> 8, 18)));
        VertexConsumer out = buf.m_6299_(RenderType.m_234338_(BlackHoleVisual.WHITE));
        for (int i = 0; i < 24; i++) {
            if (i == 10 || i == 11 || i == 19) continue;
            float inner = radius * (1.28F + i * 0.025F), outer = inner + radius * 0.024F;
            // Every fourth band is darker; inner bands (i < 10) are paler and more opaque.
            int boost = alien ? (i % 4 == 0 ? 0x5BA663 : 0xA2E585) : (i % 4 == 0 ? 0xA5957C : i < 10 ? 0xD8CBAF : 0xB7AA91);
            float alpha = i < 10 ? 0.75F : 0.48F;
            for (int j = 0; j < lod; j++) for (int[] q : QUAD) {
                double a = (j + q[0]) * Math.PI * 2 / lod; float r = q[1] == 0 ? inner : outer;
                vertex(out, p.m_85850_(), (float)Math.cos(a) * r, 0, (float)Math.sin(a) * r, 0.5F, 0.5F, boost, 0.85F, alpha);
            }
        }
        p.m_85849_();
    }
    /**
     * Billboarded rings of quads facing the camera. At detail 32 or more there are 22 radial steps
     * by 96 rays, otherwise 8 by 32. Flicker stays within 0.6 to 1.0, so the outer edge reaches at
     * most size·radius. Alpha is strength·(0.34(1−f)³ + 0.66e^(−22f)), which is the full strength
     * at the surface and nearly zero at the edge.
     */
    private static void corona(PoseStack p, MultiBufferSource buf, float radius, int tint, float age, long seed, int lod) {
        p.m_85836_();
        // Camera orientation turns the XY-plane disc to face the viewer.
        p.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        VertexConsumer out = buf.m_6299_(ShaderPackCompatibility.active() ? BlackHoleRenderType.WORLD_PLASMA : BlackHoleRenderType.PLASMA);
        // With a shader pack the corona is 1.55 times larger and 1.6 times stronger.
        float size = coronaSize() * (ShaderPackCompatibility.active() ? 1.55F : 1), strength = glow() * (ShaderPackCompatibility.active() ? 1.6F : 1);
        int steps = lod >= 32 ? 22 : 8, ray = lod >= 32 ? 96 : 32;
        for (int i = 0; i < steps; i++) for (int j = 0; j < ray; j++) for (int[] q : QUAD) {
            float f = (float)(i + q[1]) / steps; double a = (j + q[0]) * Math.PI * 2 / ray;
            double flicker = 0.8 + 0.12 * Math.sin(a * 13 + (seed % 53) + age * 0.003) + 0.08 * Math.sin(a * 29 - age * 0.006);
            float r = radius * (1.002F + f * (size - 1.0F) * (float)flicker);
            float alpha = (float)(strength * (Math.pow(1 - f, 3) * 0.34 + Math.exp(-f * 22) * 0.66));
            vertex(out, p.m_85850_(), (float)Math.cos(a) * r, (float)Math.sin(a) * r, 0, 0.5F, 0.5F, tint, alpha, 1);
        }
        p.m_85849_();
    }
    /**
     * Seven arcs. Each starts from a direction n on the sphere, with a horizontal tangent t and a
     * width axis b = n × t. Along s from 0 to π the arc rises sin(s)·0.22·life·radius, slides
     * cos(s)·0.15·radius along t and is 0.01·radius wide. life pulses between 0.7 and 1.0.
     */
    private static void prominences(PoseStack p, MultiBufferSource buf, float radius, int tint, float age, long seed) {
        VertexConsumer out = buf.m_6299_(ShaderPackCompatibility.active() ? BlackHoleRenderType.WORLD_PLASMA : BlackHoleRenderType.PLASMA);
        float intensity = glow();
        for (int a = 0; a < 7; a++) {
            double angle = a * 2.399 + seed % 91, lat = Math.sin(a * 5.3 + seed % 31) * 0.9;
            Vec3 n = new Vec3(Math.cos(lat) * Math.cos(angle), Math.sin(lat), Math.cos(lat) * Math.sin(angle));
            Vec3 t = new Vec3(-Math.sin(angle), 0, Math.cos(angle)), b = n.m_82537_(t);
            float life = 0.85F + 0.15F * (float)Math.sin(age * 0.007 + a);
            for (int j = 0; j < 32; j++) for (int[] q : QUAD) {
                double s = (j + q[0]) * Math.PI / 32, arc = Math.sin(s);
                Vec3 pos = n.m_82490_(radius * (1 + arc * 0.22 * life)).m_82549_(t.m_82490_(Math.cos(s) * radius * 0.15)).m_82549_(b.m_82490_((q[1] - 0.5) * radius * 0.01));
                vertex(out, p.m_85850_(), (float)pos.f_82479_, (float)pos.f_82480_, (float)pos.f_82481_, 0.5F, 0.5F, tint, 0.8F * intensity, 1);
            }
        }
    }
    /**
     * Each RGB channel is the tint multiplied by light, clamped to 1, with alpha kept separate.
     * Every vertex gets full-bright lightmap 0xF000F0, no overlay and an up normal.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z, float u, float v, int tint, float light, float alpha) {
        out.m_252986_(pose.m_252922_(), x, y, z)
                .m_85950_(Math.min(1, (tint >> 16 & 255) / 255.0F * light), Math.min(1, (tint >> 8 & 255) / 255.0F * light), Math.min(1, (tint & 255) / 255.0F * light), alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
    }
    /**
     * With no sun direction, skyLight falls back to the disc mesh's built-in light.
     */
    public static void sky(PoseStack p, long id, long seed, int kind, int palette, float radius, float age) {
        sky(p, id, seed, kind, palette, radius, age, null);
    }
    /**
     * Draw order sets the layers: halo and back ring half first, then disc, clouds and front ring
     * half. The rings therefore pass behind the body and then across it. Small z offsets keep the
     * layers apart.
     */
    public static void sky(PoseStack p, long id, long seed, int kind, int palette, float radius, float age, Vec3 localSun) {
        if (kind == 4) skyHalo(p, radius, starColor(palette), age);
        if (kind == 3) { skyRings(p, radius, seed, false, false); if (palette == 17) skyRings(p, radius, seed, false, true); }
        RenderSystem.setShader(CelestialShaders::textureColor); RenderSystem.setShaderTexture(0, texture(id, seed, kind, palette));
        Tesselator tess = Tesselator.m_85913_(); BufferBuilder b = tess.m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        int tint = surfaceTint(kind, palette);
        // On a disc, spin scrolls the u coordinate instead of rotating; for example age 0 and seed
        // 90 give an offset of 0.25.
        float spin = age * 0.00022F + (seed % 360) / 360.0F;
        for (CelestialDiscMesh.Vertex v : CelestialDiscMesh.TRIANGLES) {
            float light = kind == 4 ? 1.0F : skyLight(v, localSun);
            b.m_252986_(p.m_85850_().m_252922_(), v.x() * radius, v.y() * radius, 0).m_7421_(v.u() + spin, v.v())
                    .m_85950_((tint >> 16 & 255) / 255.0F * light, (tint >> 8 & 255) / 255.0F * light, (tint & 255) / 255.0F * light, 1).m_5752_();
        }
        // The disc is drawn here so the same builder can start the cloud pass.
        tess.m_85914_();
        if (kind == 0 || kind == 3) {
            int ground = PlanetSurfaceStyle.terrainPalette(palette);
            if (!original(id) && ground == 0) {
                RenderSystem.setShaderTexture(0, map("cloud_" + Math.floorMod(seed, 4))); b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
                for (CelestialDiscMesh.Vertex v : CelestialDiscMesh.TRIANGLES) {
                    float light = skyLight(v, localSun);
                    // Clouds scroll a little faster than the surface, by an extra age·0.00004, and
                    // are drawn at alpha 0.75.
                    b.m_252986_(p.m_85850_().m_252922_(), v.x() * radius, v.y() * radius, -0.01F).m_7421_(v.u() + spin + age * 0.00004F, v.v()).m_85950_(light, light, light, 0.75F).m_5752_();
                }
                tess.m_85914_();
            }
        }
        if (kind == 3) { skyRings(p, radius, seed, true, false); if (palette == 17) skyRings(p, radius, seed, true, true); }
    }
    private static float skyLight(CelestialDiscMesh.Vertex v, Vec3 localSun) {
        return localSun == null ? v.light() : CelestialLightModel.surfaceLight(v.x(), v.y(), localSun);
    }
    /**
     * A flat 24 by 96 grid with a ±5% wobble in radius. Alpha is clamped to 1 and starts at
     * 0.95·strength at the disc edge.
     */
    private static void skyHalo(PoseStack p, float radius, int tint, float age) {
        RenderSystem.setShader(CelestialShaders::color); Tesselator t = Tesselator.m_85913_(); BufferBuilder b = t.m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_); float size = coronaSize(), strength = glow();
        for (int i = 0; i < 24; i++) for (int j = 0; j < 96; j++) for (int[] q : QUAD) {
            float f = (i + q[1]) / 24.0F; double a = (j + q[0]) * Math.PI * 2 / 96;
            float r = radius * (1 + f * (size - 1) * (1 + 0.05F * (float)Math.sin(a * 13 + age * 0.003)));
            float alpha = (float)Math.min(1, strength * (Math.pow(1 - f, 3) * 0.65 + Math.exp(-f * 22) * 0.3));
            b.m_252986_(p.m_85850_().m_252922_(), (float)Math.cos(a) * r, (float)Math.sin(a) * r, 0.02F)
                    .m_85950_((tint >> 16 & 255) / 255.0F, (tint >> 8 & 255) / 255.0F, (tint & 255) / 255.0F, alpha).m_5752_();
        }
        t.m_85914_();
    }
    /**
     * Half an ellipse: angles 0 to π for the back half, π to 2π for the front. y is squashed by
     * 0.34 and then turned in the plane by a tilt of 18 to 41 degrees. Here bands touch with no
     * gap, since each spans 0.025·radius.
     */
    private static void skyRings(PoseStack p, float radius, long seed, boolean front, boolean alien) {
        RenderSystem.setShader(CelestialShaders::color); Tesselator t = Tesselator.m_85913_(); BufferBuilder b = t.m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_); double tilt = Math.toRadians(alien ? -32 : 18 + Math.floorMod(seed, 24));
        for (int i = 0; i < 24; i++) {
            if (i == 10 || i == 11 || i == 19) continue;
            for (int j = 0; j < 48; j++) for (int[] q : QUAD) {
                double a = ((front ? 48 : 0) + j + q[0]) * Math.PI / 48;
                float r = radius * (1.28F + (i + q[1]) * 0.025F); double x = Math.cos(a) * r, y = Math.sin(a) * r * 0.34;
                int c = alien ? (i < 10 ? 0xA2E585 : 0x5BA663) : (i < 10 ? 0xD8CBAF : 0xB7AA91);
                b.m_252986_(p.m_85850_().m_252922_(), (float)(x * Math.cos(tilt) - y * Math.sin(tilt)), (float)(x * Math.sin(tilt) + y * Math.cos(tilt)), front ? -0.02F : 0.02F)
                        .m_85950_((c >> 16 & 255) / 255.0F, (c >> 8 & 255) / 255.0F, (c & 255) / 255.0F, i < 10 ? 0.75F : 0.48F).m_5752_();
            }
        }
        t.m_85914_();
    }
    private CelestialVisual() {}
}
