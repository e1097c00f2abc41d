/*
 * Draws the sky, and tints the lightmap, for the noeabosses planet_surface dimension effects,
 * which are registered on the mod event bus. The latest sky packet is kept as shared static state.
 * accept replaces it and invalidates CelestialLighting, and forget filters bodies out of it.
 * origin, atmosphereColor and renderSky use the packet only while its planet id matches the
 * current planet. renderSky picks its mode from CelestialSkyPass.drawing(): the early pass draws
 * the atmosphere dome and stops there when a shader pack is active; otherwise both passes go on to
 * stars, celestial bodies and rings. adjustLightmapColors shifts sky-lit colours toward the
 * CelestialLighting ambient tint.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CelestialDestructionPacket;
import com.dramenix.noeabosses.DeepSpaceLandmarksPacket;
import com.dramenix.noeabosses.ExoticWorlds;
import com.dramenix.noeabosses.PlanetClimate;
import com.dramenix.noeabosses.PlanetSkyPacket;
import com.dramenix.noeabosses.PlanetTerrainShape;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PlanetSkyEffects extends DimensionSpecialEffects {
    /**
     * Latest sky packet from the server; null until the first accept, and left in place until
     * another packet replaces it.
     */
    private static PlanetSkyPacket sky;
    private static final ResourceLocation GLOW = texture("celestial_glow.png");

    private PlanetSkyEffects() {
        super(Float.NaN, false, SkyType.NORMAL, false, false);
    }

    public static void accept(PlanetSkyPacket packet) {
        sky = packet;
        // The lighting state derives from the bodies in the packet, so its cache is dropped
        // whenever the packet changes.
        CelestialLighting.invalidate();
    }

    public static PlanetSkyPacket packet() {
        return sky;
    }

    /**
     * Rebuilds the packet with the same planet and position and every body except the one with
     * this id; does nothing when no packet has arrived.
     */
    public static void forget(long id) {
        if (sky != null) sky = new PlanetSkyPacket(sky.planetId(), sky.x(), sky.y(), sky.z(),
                sky.bodies().stream().filter(body -> body.id() != id).toList());
    }

    public static Vec3 origin() {
        // Null both before any packet and while the stored packet belongs to another planet.
        return sky != null && sky.planetId() == DeepSpaceClientEnvironment.getPlanetId()
            ? new Vec3(sky.x(), sky.y(), sky.z()) : null;
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("noeabosses", "planet_surface"), new PlanetSkyEffects());
    }

    @Override
    public Vec3 m_5927_(Vec3 color, float daylight) {
        // Scales each channel by 0.25 at daylight 0 up to 1.0 at daylight 1, so the colour never
        // drops below a quarter of its strength.
        return color.m_82490_(0.25D + 0.75D * daylight);
    }

    @Override
    public boolean m_5781_(int x, int z) {
        return false;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partial, PoseStack pose, double x, double y,
            double z, Matrix4f projection) {
        // Returning true reports the clouds as handled, so vanilla clouds are not drawn.
        return true;
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/entity/deep_space/" + name);
    }

    /**
     * Blends each RGB byte linearly and drops any alpha byte. Example: from 0x000000, to 0xFFFFFF,
     * t 0.5 gives (int) 127.5 = 127 per channel, so 0x7F7F7F.
     */
    private static int mix(int from, int to, float t) {
        int out = 0;
        for (int shift : new int[] {16, 8, 0}) {
            out |= (int) ((from >> shift & 255) * (1F - t) + (to >> shift & 255) * t) << shift;
        }
        return out;
    }

    public static int atmosphereColor() {
        PlanetTerrainShape.Theme theme = PlanetTerrainShape.theme(DeepSpaceClientEnvironment.getPlanetId(),
            DeepSpaceClientEnvironment.getBodyKind() == DeepSpacePlanetEntity.MOON, DeepSpaceClientEnvironment.getPalette());
        // The colour is chosen in layers, each overriding the last: first by terrain theme, then
        // by palettes 7 and 6, then by exotic palettes. Finally it is tinted toward a star when
        // the packet holds one.
        int base = switch (theme) {
            case LUNAR -> 0x080C16;
            case DUNE -> 0xBBA578;
            case VOLCANIC -> 0x514854;
            case CRIMSON -> 0xAB7961;
            case GLACIAL -> 0x617C9F;
            case ASTRAL -> 0x514366;
            default -> 0x477B9C;
        };
        if (DeepSpaceClientEnvironment.getPalette() == 7) base = 0x768547;
        if (DeepSpaceClientEnvironment.getPalette() == 6) base = 0x647FAD;
        if (ExoticWorlds.planet(DeepSpaceClientEnvironment.getPalette())) {
            base = switch (DeepSpaceClientEnvironment.getPalette()) {
                case 9 -> 0xB6A570;
                case 10 -> 0x87B9DA;
                case 12 -> 0x47466C;
                case 13 -> 0x5DBFCB;
                case 14 -> 0x403D60;
                case 17 -> 0x455F54;
                default -> ExoticWorlds.color(DeepSpaceClientEnvironment.getPalette());
            };
        }
        if (sky != null && sky.planetId() == DeepSpaceClientEnvironment.getPlanetId()) {
            for (DeepSpaceLandmarksPacket.Entry body : sky.bodies()) {
                // Returns at the first STAR in the body list, so only that star tints the
                // atmosphere, by 23 percent.
                if (body.bodyKind() == DeepSpacePlanetEntity.STAR) return mix(base, CelestialVisual.starColor(body.palette()), 0.23F);
            }
        }
        return base;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partial, PoseStack pose, Camera camera,
            Matrix4f projection, boolean foggy, Runnable setupFog) {
        boolean late = CelestialSkyPass.drawing();
        // The late pass tests depth so sky pieces can be hidden by scene geometry; the early pass
        // draws behind everything with depth testing off.
        if (late) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);

        try {
            boolean moon = DeepSpaceClientEnvironment.getBodyKind() == DeepSpacePlanetEntity.MOON;
            float time = level.m_46942_(partial);
            // Daylight factor from the time of day. Time 0 gives cos 0 = 1, so 1.0. Time 0.25 and
            // time 0.5 give cos values of 0 and -1; both end at 0 after the max, so the factor is
            // 0.25. The result stays within 0.25 to 1.
            float day = 0.25F + 0.75F * Math.max(0F, (float) Math.cos(time * Math.PI * 2D));
            int color = atmosphereColor();
            if (!late) {
                // Moons get a black dome. On planets an eclipse of 1 leaves 12 percent of the
                // daylight brightness.
                dome(pose, color, moon ? 0F : day * (1F - CelestialLighting.state(partial).eclipse() * 0.88F));
                // With a shader pack active, the early pass draws only the dome; the finally block
                // still restores render state.
                if (ShaderPackCompatibility.active()) return true;
            }
            // In the late pass, moons get a second, unlit dome.
            if (late && moon) dome(pose, color, 0F);
        PlanetClimate.State weather = DeepSpaceClientEnvironment.weather();
        // The weather veil applies only in the late pass. Example: DUST at intensity 1 gives 1 -
        // 0.85 = 0.15, while weather kinds not listed leave 1.
        float weatherVeil = late ? 1F - weather.intensity() * (switch (weather.weather()) {
            case COLD, DUST -> 0.85F;
            case WIND -> 0.35F;
            case HEAT -> 0.2F;
            default -> 0F;
        }) : 1F;
        // Star brightness: moons get 0.85. Planets get 0.06 + (1 - day) * 0.55, so full day (1.0)
        // gives 0.06 and the 0.25 minimum gives 0.4725. Either value is then multiplied by the
        // veil.
        CosmosSky.draw(pose, ticks + partial,
            (moon ? 0.85F : 0.06F + (1F - day) * 0.55F) * weatherVeil);
        // The veil is set as shader alpha, so it also fades every body drawn below.
        RenderSystem.setShaderColor(1F, 1F, 1F, weatherVeil);
        if (sky != null && sky.planetId() == DeepSpaceClientEnvironment.getPlanetId()) {
            for (var visible : CelestialLighting.state(partial).bodies()) {
                DeepSpaceLandmarksPacket.Entry body = visible.entry();
                var direction = visible.disc().direction();
                pose.m_85836_();
                // Turns +Z onto the body's direction, so the translation along z below places the
                // body in that direction.
                pose.m_252781_(new org.joml.Quaternionf().rotationTo(0, 0, 1,
                    (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_));
                float discRadius = visible.radius();
                var blast = CelestialDestructionClient.current(body.id());
                if (blast == null) {
                    pose.m_252880_(0F, 0F, 85F);
                    CelestialVisual.sky(pose, body.id(), body.seed(), body.bodyKind(), body.palette(), discRadius,
                        level.m_46467_() + partial, visible.localLight());
                } else {
                    // Pulls an exploding body closer and shrinks it by the same factor, capped at
                    // 1. Example: radius 1 gives 64 / 145 ≈ 0.441, so it is drawn at depth 37.5
                    // with radius about 0.44.
                    float fit = Math.min(1F, 64F / (85F + discRadius * 60F));
                    pose.m_252880_(0F, 0F, 85F * fit);
                    CelestialDestructionVisual.sky(pose, blast, discRadius * fit, partial);
                    // Re-applies this pass's render state after the destruction visual has drawn,
                    // so later bodies and rings render as before.
                    if (late) RenderSystem.enableDepthTest();
                    else RenderSystem.disableDepthTest();
                    RenderSystem.depthMask(false);
                    RenderSystem.disableCull();
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                }
                pose.m_85849_();
            }
        }

            if (DeepSpaceClientEnvironment.getBodyKind() == DeepSpacePlanetEntity.RINGED_PLANET) {
                rings(pose, color);
                // Palette 17 adds a second, green ring set turned 76 degrees from the first.
                if (DeepSpaceClientEnvironment.getPalette() == 17) {
                    pose.m_85836_();
                    pose.m_252781_(Axis.f_252403_.m_252977_(76F));
                    rings(pose, 0x43AE65);
                    pose.m_85849_();
                }
            }
        } finally {
            // Runs on every exit, including the shader-pack early return. It leaves blending off
            // and depth test, depth writes and culling on, with LEQUAL depth.
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableDepthTest();
        }
        return true;
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partial, float skyDarken, float blockFlicker,
            float skyLight, int block, int sky, Vector3f color) {
        // CelestialLighting.state drives this tint; it is skipped while a shader pack is active or
        // the lighting state is inactive.
        if (ShaderPackCompatibility.active()) return;
        CelestialLighting.State light = CelestialLighting.state(partial);
        if (!light.active()) return;
        // The int parameter sky shadows the packet field here. Influence grows with how far sky
        // light exceeds block light. Example: sky 15, block 0, daylight 1 gives 1, the full
        // ambient tint; sky 5, block 10 gives 0, no change.
        float influence = Math.max(0F, (sky - block) / 15F) * light.daylight();
        Vector3f multiplier = new Vector3f(1F).lerp(light.ambient(), influence);
        color.mul(multiplier);
    }

    /**
     * Fills a radius-98 sphere with 12 latitude bands of 64 quads each, running from the bottom
     * pole to the top. Haze is exp(-3 |lat|): at the equator it is 1, giving the full horizon tone
     * at brightness day; at a pole it is about 0.009, giving roughly the base colour at 0.45 *
     * day.
     */
    private static void dome(PoseStack pose, int color, float day) {
        // The vanilla shader is used only when a shader pack is active outside the celestial pass.
        RenderSystem.setShader(ShaderPackCompatibility.active() && !CelestialSkyPass.drawing()
            ? GameRenderer::m_172811_ : CelestialShaders::color);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int band = 0; band < 12; band++) {
            for (int i = 0; i < 64; i++) {
                double lon = i * Math.PI * 2D / 64D;
                double next = (i + 1) * Math.PI * 2D / 64D;
                double lo = -Math.PI / 2D + (band * Math.PI / 12D);
                double hi = lo + Math.PI / 12D;
                int horizon = mix(color, 0xD8C2AB, 0.27F);
                for (double[] point : new double[][] {{lon, lo}, {next, lo}, {next, hi}, {lon, hi}}) {
                    float haze = (float) Math.exp(-Math.abs(point[1]) * 3D);
                    int c = mix(color, horizon, haze);
                    float bright = day * (0.45F + 0.55F * haze);
                    vertex(buffer, pose.m_85850_().m_252922_(), point[0], point[1], 98D, c, bright, 1F);
                }
            }
        }
        tesselator.m_85914_();
    }

    /**
     * Converts longitude and latitude to a point on a sphere. lon 0 with lat 0 lands on +Z, and
     * lat π/2 lands straight up at (0, radius, 0). The RGB bytes are scaled by brightness and
     * alpha is passed as given.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, double lon, double lat, double radius,
            int color, float brightness, float alpha) {
        buffer.m_252986_(matrix, (float) (radius * Math.cos(lat) * Math.sin(lon)),
                (float) (radius * Math.sin(lat)), (float) (radius * Math.cos(lat) * Math.cos(lon)))
                .m_85950_((color >> 16 & 255) / 255F * brightness, (color >> 8 & 255) / 255F * brightness,
                        (color & 255) / 255F * brightness, alpha)
                .m_5752_();
    }

    /**
     * Textured square from -radius to radius at z = -1, with UVs spanning 0 to 1. The colour bytes
     * and alpha are written per vertex.
     */
    private static void disc(PoseStack pose, ResourceLocation tex, float radius, int color, float alpha) {
        RenderSystem.setShader(CelestialShaders::textureColor);
        RenderSystem.setShaderTexture(0, tex);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int[] point : corners) {
            buffer.m_252986_(pose.m_85850_().m_252922_(), point[0] * radius, point[1] * radius, -1F)
                    .m_7421_((point[0] + 1F) * 0.5F, (point[1] + 1F) * 0.5F)
                    .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, (int) (alpha * 255F)).m_5752_();
        }
        tesselator.m_85914_();
    }

    /**
     * Draws the CelestialDiscMesh triangles flat at z 0, scaled by radius. When emissive, the
     * mesh's per-vertex light is replaced by 1, so the colour is unshaded.
     */
    private static void sphere(PoseStack pose, ResourceLocation tex, float radius, int color, boolean emissive) {
        RenderSystem.setShader(CelestialShaders::textureColor);
        RenderSystem.setShaderTexture(0, tex);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        for (var point : CelestialDiscMesh.TRIANGLES) {
            float light = emissive ? 1F : point.light();
            buffer.m_252986_(pose.m_85850_().m_252922_(), point.x() * radius, point.y() * radius, 0F)
                .m_7421_(point.u(), point.v())
                .m_85950_((color >> 16 & 255) / 255F * light, (color >> 8 & 255) / 255F * light,
                    (color & 255) / 255F * light, 1F)
                .m_5752_();
        }
        tesselator.m_85914_();
    }

    /**
     * Draws 18 thin bands of 128 quads each at radius 75, inside the dome. Bands 6 and 12 are
     * skipped as gaps, every third band is more opaque, and the colour is 72 percent of the way to
     * a pale cream.
     */
    private static void rings(PoseStack pose, int color) {
        RenderSystem.setShader(CelestialShaders::color);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int tint = mix(color, 0xECE1C6, 0.72F);
        for (int band = 0; band < 18; band++) {
            if (band == 6 || band == 12) continue;
            float alpha = band % 3 == 0 ? 0.45F : 0.23F;
            for (int i = 0; i < 128; i++) {
                for (int[] point : new int[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
                    double lon = (i + point[0]) * Math.PI * 2D / 128D;
                    // Each band follows a sine wave of amplitude 0.65 rad, which tilts the ring.
                    // Bands are stacked 0.012 rad apart, centred on band 9.
                    double lat = 0.65D * Math.sin(lon + 0.5D) + (band + point[1] - 9) * 0.012D;
                    vertex(buffer, pose.m_85850_().m_252922_(), lon, lat, 75D, tint, 1F, alpha);
                }
            }
        }
        tesselator.m_85914_();
    }
}
