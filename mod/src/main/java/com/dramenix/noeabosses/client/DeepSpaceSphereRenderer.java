/*
 * Draws deep-space bodies as textured unit spheres that are scaled to size and spun about a fixed
 * axis. The base render path checks visibility and wraps the buffer in a fade. It then lifts,
 * spins and scales the pose, and draws the sphere with the radius, tint and facet counts each
 * subclass chooses. Extra layers are drawn in that same pose, and planets then get a glow quad
 * turned by the entity render dispatcher's orientation. Planet replaces this whole path with a
 * hand-off to CelestialVisual after skipping bodies handled elsewhere, and supplies textures,
 * tints, a star shell, ring bands and optional part layers whose presence is cached. Asteroid
 * keeps the base path with fixed low detail.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CanonicalSolarSystem;
import com.dramenix.noeabosses.CelestialDetailPolicy;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.entity.DeepSpaceAsteroidEntity;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class DeepSpaceSphereRenderer<T extends Entity> extends EntityRenderer<T> {
    /**
     * Texture set for the bodies: SURFACE is the default that the base m_5478_ returns, so
     * Asteroid uses it. Planet picks among the others by body kind or fixed id.
     */
    private static final ResourceLocation SURFACE =
            new ResourceLocation("noeabosses", "textures/entity/deep_space/planet_surface.png");
    private static final ResourceLocation TERRESTRIAL_SURFACE =
            new ResourceLocation("noeabosses", "textures/entity/deep_space/terrestrial_surface_v2.png");
    private static final ResourceLocation MOON_SURFACE =
            new ResourceLocation("noeabosses", "textures/entity/deep_space/moon_surface_v2.png");
    private static final ResourceLocation HOME_EARTH_SURFACE =
            new ResourceLocation("noeabosses", "textures/entity/deep_space/home_earth_low_pixels.png");
    private static final ResourceLocation HOME_MOON_SURFACE =
            new ResourceLocation("noeabosses", "textures/entity/deep_space/home_moon_low_pixels.png");
    private static final ResourceLocation NAMEK_SURFACE =
            new ResourceLocation("noeabosses", "textures/entity/deep_space/namek_surface_v1.png");
    private static final ResourceLocation GAS_GIANT_SURFACE =
            new ResourceLocation("noeabosses", "textures/entity/deep_space/gas_giant_bands_v2.png");
    private static final ResourceLocation RING_SURFACE =
            new ResourceLocation("noeabosses", "textures/entity/deep_space/ring_bands_v2.png");
    private static final ResourceLocation STAR_SURFACE =
            new ResourceLocation("noeabosses", "textures/entity/deep_space/star_surface_neutral.png");
    private static final ResourceLocation CELESTIAL_GLOW =
            new ResourceLocation("noeabosses", "textures/entity/deep_space/celestial_glow.png");

    /**
     * The given shadow radius goes into the inherited field: Planet passes 3.5 and Asteroid 0.8.
     */
    protected DeepSpaceSphereRenderer(EntityRendererProvider.Context context, float shadowRadius) {
        super(context);
        f_114477_ = shadowRadius;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // When DeadSpaceVisibility reports the scene hidden, nothing is drawn, not even the parent
        // renderer's part at the end.
        if (DeadSpaceVisibility.hidden()) {
            return;
        }
        buffer = DeadSpaceVisibility.fade(buffer);
        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, this.verticalOffset(entity), 0.0D);
        // Spin is the tick count plus the partial tick, times the subclass speed. For example, at
        // 100 ticks with speed 1.25 the body is turned 125 degrees.
        float spin = (entity.f_19797_ + partialTick) * this.rotationSpeed(entity);
        if (entity instanceof DeepSpacePlanetEntity planet) {
            // Planets use level game time instead of their own tick count, plus an offset of the
            // seed modulo 360 (0 to 359). The angle is then tied to world time rather than entity
            // age, and each seed starts at its own angle.
            spin = ((planet.m_9236_().m_46467_() + partialTick) * this.rotationSpeed(entity))
                    + Math.floorMod(planet.getPlanetSeed(), 360L);
        }
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spin));
        float radius = this.radius(entity);
        // The sphere is built with radius 1, so this uniform scale alone sets its size. Extra
        // layers drawn before the pop inherit both the spin and this scale.
        poseStack.m_85841_(radius, radius, radius);

        int color = this.tint(entity);
        // Stars get the fixed light value 15728880 instead of the world's packed light. The same
        // value goes to the extra layers.
        int renderedLight = entity instanceof DeepSpacePlanetEntity planet && planet.isStar()
                ? 15728880 : packedLight;
        VertexConsumer consumer = buffer.m_6299_(DeadSpaceVisibility.cutout(buffer, m_5478_(entity)));
        drawSphere(poseStack, consumer, renderedLight, color, 1.0F,
                this.segments(entity), this.rings(entity));
        this.renderExtraLayers(entity, poseStack, buffer, renderedLight);
        // The glow is drawn after the pop so it is not spun or scaled by the sphere's pose. It
        // sets up its own translation and scale.
        poseStack.m_85849_();
        if (entity instanceof DeepSpacePlanetEntity planet) {
            renderCelestialGlow(planet, radius, color, poseStack, buffer);
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Draws one quad of the glow texture centred on the body and turned by the render dispatcher's
     * orientation. Its half-width is the radius times 1.72 for stars or 1.18 otherwise, so a star
     * of radius 10 gives a quad from -17.2 to 17.2.
     */
    private static void renderCelestialGlow(DeepSpacePlanetEntity entity, float radius, int color,
                                            PoseStack poseStack, MultiBufferSource buffer) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
        poseStack.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        float scale = radius * (entity.isStar() ? 1.72F : 1.18F);
        // Negating X mirrors the quad horizontally while keeping its size.
        poseStack.m_85841_(-scale, scale, scale);
        // Stars glow strongly at 0.82 alpha, gas giants at 0.20 and all other bodies at 0.14. The
        // colour comes from the same tint as the sphere.
        float alpha = entity.isStar() ? 0.82F : (entity.isGasGiant() ? 0.20F : 0.14F);
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(CELESTIAL_GLOW));
        PoseStack.Pose pose = poseStack.m_85850_();
        // The four corners run counter-clockwise from bottom left, with U running 0 to 1 left to
        // right and V running 1 to 0 bottom to top.
        glowVertex(consumer, pose, -1.0F, -1.0F, 0.0F, 1.0F, red, green, blue, alpha);
        glowVertex(consumer, pose, 1.0F, -1.0F, 1.0F, 1.0F, red, green, blue, alpha);
        glowVertex(consumer, pose, 1.0F, 1.0F, 1.0F, 0.0F, red, green, blue, alpha);
        glowVertex(consumer, pose, -1.0F, 1.0F, 0.0F, 0.0F, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    private static void glowVertex(VertexConsumer consumer, PoseStack.Pose pose,
                                   float x, float y, float u, float v,
                                   float red, float green, float blue, float alpha) {
        // Glow vertices always use the fixed light 15728880 and a normal along +Z, so the glow's
        // brightness does not depend on world light.
        consumer.m_252986_(pose.m_252922_(), x, y, 0.0F)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Hook called inside the scaled, spun pose after the main sphere. The base version draws
     * nothing.
     */
    protected void renderExtraLayers(T entity, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }

    /**
     * Builds a unit sphere from rings latitude bands times segments longitude slices, emitting
     * four vertices per cell, so the consumer must take quads. Zero rings or segments emits
     * nothing. With 18 rings each band spans 10 degrees of latitude, starting at -90 degrees.
     */
    public static void drawSphere(PoseStack poseStack, VertexConsumer consumer, int packedLight,
                                  int color, float alpha, int segments, int rings) {
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        PoseStack.Pose pose = poseStack.m_85850_();
        for (int ring = 0; ring < rings; ring++) {
            double vTop = (double) ring / (double) rings;
            double vBottom = (double) (ring + 1) / (double) rings;
            // phi runs from -π/2 at ring 0 to +π/2 at the last ring, so v = 0 sits at y = -1.
            double phiTop = Math.PI * (vTop - 0.5D);
            double phiBottom = Math.PI * (vBottom - 0.5D);
            for (int segment = 0; segment < segments; segment++) {
                float uLeft = (float) segment / (float) segments;
                float uRight = (float) (segment + 1) / (float) segments;
                // theta goes once around the sphere, and u shares the same 0 to 1 fraction, so the
                // texture wraps exactly once horizontally.
                double thetaLeft = 2.0D * Math.PI * uLeft;
                double thetaRight = 2.0D * Math.PI * uRight;

                emit(consumer, pose, thetaLeft, phiTop, uLeft, (float) vTop,
                        red, green, blue, alpha, packedLight);
                emit(consumer, pose, thetaLeft, phiBottom, uLeft, (float) vBottom,
                        red, green, blue, alpha, packedLight);
                emit(consumer, pose, thetaRight, phiBottom, uRight, (float) vBottom,
                        red, green, blue, alpha, packedLight);
                emit(consumer, pose, thetaRight, phiTop, uRight, (float) vTop,
                        red, green, blue, alpha, packedLight);
            }
        }
    }

    private static void emit(VertexConsumer consumer, PoseStack.Pose pose, double theta,
                             double phi, float u, float v, float red, float green, float blue,
                             float alpha, int packedLight) {
        // Spherical to Cartesian on a unit sphere. Because the point has length 1, the same x, y,
        // z serve as the outward normal below.
        float cosPhi = (float) Math.cos(phi);
        float x = cosPhi * (float) Math.cos(theta);
        float y = (float) Math.sin(phi);
        float z = cosPhi * (float) Math.sin(theta);
        // V is flipped so the top of the texture lands at the top of the sphere.
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, 1.0F - v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), x, y, z)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return SURFACE;
    }

    protected abstract float radius(T entity);

    protected abstract double verticalOffset(T entity);

    protected abstract int tint(T entity);

    protected abstract float rotationSpeed(T entity);

    protected abstract int segments(T entity);

    protected abstract int rings(T entity);

    /**
     * Renderer for planets, moons and stars. Its own render path hands drawing to CelestialVisual,
     * and its overrides supply the texture, tint, detail and layer choices.
     */
    public static final class Planet extends DeepSpaceSphereRenderer<DeepSpacePlanetEntity> {
        /**
         * Six tints indexed by palette modulo 6, so palettes 6 and 7 wrap to the first two entries
         * in tint(). tintFor handles those two values on its own first.
         */
        private static final int[] PALETTE = {
                0x55D978, 0xE35B42, 0xB7E8FF, 0xB884F4, 0x43D6C3, 0xE6C266
        };
        private static final int[] STAR_PALETTE = {
                0xFFF19A, 0xFFD08A, 0xF4FBFF, 0x72B8FF, 0xFF4938, 0xFF9A45
        };
        /**
         * Remembers whether each part texture exists, so the resource manager is asked once per
         * texture. Concurrent, because computeIfAbsent may run from any thread that renders.
         */
        private static final Map<ResourceLocation, Boolean> PART_CACHE =
                new ConcurrentHashMap<>();

        public Planet(EntityRendererProvider.Context context) {
            super(context, 3.5F);
        }

        @Override
        public void m_7392_(DeepSpacePlanetEntity entity, float entityYaw, float partialTick,
                           PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
            // Skips planets when the current level is the SPACE dimension, when the scene is
            // hidden, or when CelestialDestructionClient has taken the body.
            if (entity.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)
                    || DeadSpaceVisibility.hidden() || CelestialDestructionClient.owns(entity.getPlanetId())) {
                return;
            }
            buffer = DeadSpaceVisibility.fade(buffer);
            // If DeepSpaceFarLandmarks already draws this body far off, it is skipped here. Ringed
            // bodies pass a bound 1.76 times their radius, just past the ring's outer edge at
            // 1.72.
            if (DeepSpaceFarLandmarks.ownsDistantBody(entity.getPlanetId(), entity.getVisualCenter(),
                    entity.getVisualRadius() * (entity.isRinged() ? 1.76D : 1.0D))) {
                return;
            }
            poseStack.m_85836_();
            poseStack.m_85837_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
            Vec3 center = entity.getVisualCenter();
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            // Estimated on-screen size in pixels, from the visual radius, the camera distance and
            // two client settings.
            double pixels = CelestialDetailPolicy.pixels(entity.getVisualRadius(), camera.m_82554_(center),
                    Minecraft.m_91087_().m_91268_().m_85442_(),
                    Minecraft.m_91087_().f_91066_.m_231837_().m_231551_());
            double distance = camera.m_82554_(center);
            // Stars are scaled with the distance to the nearest star taken into account; other
            // bodies use distance alone. The pixel estimate is then multiplied by the same factor
            // so detail matches the drawn size.
            double apparentScale = entity.isStar()
                    ? CelestialDetailPolicy.starScale(distance,
                    DeepSpaceFarLandmarks.nearestStarDistance(camera), pixels)
                    : CelestialDetailPolicy.distanceScale(distance, pixels);
            pixels *= apparentScale;
            CelestialVisual.render(poseStack, buffer, entity.getPlanetId(), entity.getPlanetSeed(),
                    entity.getBodyKind(), entity.getPalette(), this.radius(entity) * (float) apparentScale,
                    entity.m_9236_().m_46467_() + partialTick,
                    pixels > 120.0D ? 64 : (pixels > 40.0D ? 40 : 24),
                    DeepSpaceFarLandmarks.lightAt(center), camera.m_82546_(center));
            poseStack.m_85849_();
        }

        @Override
        protected float radius(DeepSpacePlanetEntity entity) {
            float radius = entity.getVisualRadius();
            if (entity.isDetonating()) {
                // While detonating, the radius swings with a sine whose amplitude grows by 0.035
                // per tick and caps at 2.8 from tick 80 on. At tick 40 the swing is at most 1.4
                // either way.
                float tremor = (float) Math.sin(entity.getDetonationTick() * 0.72F)
                        * Math.min(2.8F, entity.getDetonationTick() * 0.035F);
                radius += tremor;
            }
            return radius;
        }

        @Override
        protected double verticalOffset(DeepSpacePlanetEntity entity) {
            // Lifts the sphere centre to half the entity height, so the body sits around the
            // middle of its box.
            return entity.m_20206_() * 0.5D;
        }

        @Override
        protected int tint(DeepSpacePlanetEntity entity) {
            // Detonation flashes in steps of four ticks: ticks 0 to 3 of every 8 use the flash
            // colour, and ticks 4 to 7 fall through to the normal tint.
            if (entity.isDetonating() && (entity.getDetonationTick() % 8) < 4) {
                return 0xFFF2C2;
            }
            // Bodies drawn from their own dedicated textures get plain white so the texture
            // colours are not shifted.
            if (entity.isHomeEarth() || entity.isHomeMoon() || entity.isNamek()) {
                return 0xFFFFFF;
            }
            if (entity.getPlanetId() == CanonicalSolarSystem.MARS_ID) {
                return 0xE66A2C;
            }
            if (entity.isStar()) {
                return STAR_PALETTE[Math.floorMod(entity.getPalette(), STAR_PALETTE.length)];
            }
            int base = PALETTE[Math.floorMod(entity.getPalette(), PALETTE.length)];
            // Moons darken the base and gas giants lighten it. With base 0x55D978, a moon gives
            // 0x35874A and a gas giant 0x8FE6A6.
            return entity.isMoon() ? darken(base, 0.62F) : (entity.isGasGiant() ? lighten(base, 0.34F) : base);
        }

        @Override
        protected float rotationSpeed(DeepSpacePlanetEntity entity) {
            return 0.08F;
        }

        @Override
        protected int segments(DeepSpacePlanetEntity entity) {
            // The home bodies keep fixed facet counts regardless of distance.
            if (entity.isHomeEarth()) return 18;
            if (entity.isHomeMoon()) return 12;
            // The squared distance is compared with squared thresholds, so no square root is
            // needed. At 300 blocks the value is 90000, which is above 260² (67600) but below 520²
            // (270400), so a non-moon body gets 22 segments.
            double distance = cameraDistanceSquared(entity);
            // Fewer facets the farther the camera is from the body.
            if (distance > 520.0D * 520.0D) return entity.isMoon() ? 10 : 16;
            if (distance > 260.0D * 260.0D) return entity.isMoon() ? 14 : 22;
            return entity.isMoon() ? 22 : (entity.isStar() ? 40 : (entity.isGasGiant() ? 36 : 32));
        }

        @Override
        protected int rings(DeepSpacePlanetEntity entity) {
            if (entity.isHomeEarth()) return 10;
            if (entity.isHomeMoon()) return 8;
            double distance = cameraDistanceSquared(entity);
            // Same distance bands as segments, with roughly half as many rings. When there is no
            // camera entity the distance reads 0, which picks the nearest, densest case.
            if (distance > 520.0D * 520.0D) return entity.isMoon() ? 6 : 9;
            if (distance > 260.0D * 260.0D) return entity.isMoon() ? 8 : 12;
            return entity.isMoon() ? 12 : (entity.isStar() ? 22 : (entity.isGasGiant() ? 20 : 18));
        }

        @Override
        public ResourceLocation m_5478_(DeepSpacePlanetEntity entity) {
            // The checks run in order, so a star flag wins over every other, and the home and
            // Namek checks come before the moon check.
            if (entity.isStar()) {
                return STAR_SURFACE;
            }
            if (entity.isHomeEarth()) {
                return HOME_EARTH_SURFACE;
            }
            if (entity.isHomeMoon()) {
                return HOME_MOON_SURFACE;
            }
            if (entity.isNamek()) {
                return NAMEK_SURFACE;
            }
            if (entity.isMoon()) {
                return MOON_SURFACE;
            }
            return entity.isGasGiant() ? GAS_GIANT_SURFACE : TERRESTRIAL_SURFACE;
        }

        /**
         * Picks a texture from a plain id and body kind, with no entity. The fixed ids are checked
         * first, and any kind that is not star, moon or gas giant, ringed planets included, gets
         * the terrestrial surface.
         */
        public static ResourceLocation textureFor(long planetId, int bodyKind) {
            if (planetId == DeepSpaceTravel.HOME_EARTH_ID) {
                return HOME_EARTH_SURFACE;
            }
            if (planetId == DeepSpaceTravel.HOME_MOON_ID) {
                return HOME_MOON_SURFACE;
            }
            if (planetId == CanonicalSolarSystem.NAMEK_ID) {
                return NAMEK_SURFACE;
            }
            return bodyKind == DeepSpacePlanetEntity.STAR ? STAR_SURFACE
                    : bodyKind == DeepSpacePlanetEntity.MOON ? MOON_SURFACE
                        : bodyKind == DeepSpacePlanetEntity.GAS_GIANT ? GAS_GIANT_SURFACE : TERRESTRIAL_SURFACE;
        }

        /**
         * Tint from id, kind and palette, with no entity and no detonation flash. Fixed ids come
         * first. Palettes 6 and 7 on terrestrial or ringed bodies get their own colours before the
         * modulo would wrap them to entries 0 and 1.
         */
        public static int tintFor(long planetId, int bodyKind, int palette) {
            if (planetId == DeepSpaceTravel.HOME_EARTH_ID
                    || planetId == DeepSpaceTravel.HOME_MOON_ID
                    || planetId == CanonicalSolarSystem.NAMEK_ID) {
                return 0xFFFFFF;
            }
            if (planetId == CanonicalSolarSystem.MARS_ID) {
                return 0xE66A2C;
            }
            if ((bodyKind == DeepSpacePlanetEntity.TERRESTRIAL || bodyKind == DeepSpacePlanetEntity.RINGED_PLANET) && palette == 6) {
                return 0xBA91EA;
            }
            if ((bodyKind == DeepSpacePlanetEntity.TERRESTRIAL || bodyKind == DeepSpacePlanetEntity.RINGED_PLANET) && palette == 7) {
                return 0xD5658F;
            }
            int base = PALETTE[Math.floorMod(palette, PALETTE.length)];
            if (bodyKind == DeepSpacePlanetEntity.STAR) {
                return STAR_PALETTE[Math.floorMod(palette, STAR_PALETTE.length)];
            }
            return bodyKind == DeepSpacePlanetEntity.MOON ? darken(base, 0.62F)
                    : bodyKind == DeepSpacePlanetEntity.GAS_GIANT ? lighten(base, 0.34F) : base;
        }

        public static ResourceLocation ringTexture() {
            return RING_SURFACE;
        }

        /**
         * Scales each 8-bit channel by factor and rounds. For factors between 0 and 1 the channels
         * stay within 0 to 255, so nothing spills into the next channel.
         */
        private static int darken(int color, float factor) {
            int red = Math.round(((color >> 16) & 255) * factor);
            int green = Math.round(((color >> 8) & 255) * factor);
            int blue = Math.round((color & 255) * factor);
            return (red << 16) | (green << 8) | blue;
        }

        /**
         * Moves each channel the given fraction of the way toward 255. For example, red 85 with
         * amount 0.34 becomes 85 + 170 × 0.34 = 142.8, which rounds to 143.
         */
        private static int lighten(int color, float amount) {
            int red = Math.round(((color >> 16) & 255) + (255 - ((color >> 16) & 255)) * amount);
            int green = Math.round(((color >> 8) & 255) + (255 - ((color >> 8) & 255)) * amount);
            int blue = Math.round((color & 255) + (255 - (color & 255)) * amount);
            return (red << 16) | (green << 8) | blue;
        }

        private static double cameraDistanceSquared(DeepSpacePlanetEntity entity) {
            // Uses the client's camera entity. With no camera it reports 0, which callers treat as
            // closest.
            Entity camera = Minecraft.m_91087_().m_91288_();
            return camera == null ? 0.0D : camera.m_20280_(entity);
        }

        @Override
        protected void renderExtraLayers(DeepSpacePlanetEntity entity, PoseStack poseStack,
                                         MultiBufferSource buffer, int packedLight) {
            // Stars get a second translucent shell at 0.42 alpha, breathing between about 1.033
            // and 1.057 times the radius. It uses half the facets, with floors of 18 and 10, so a
            // star with 40 segments and 22 rings gets 20 by 11. Stars return before rings or
            // parts.
            if (entity.isStar()) {
                poseStack.m_85836_();
                float breath = 1.045F + (float) Math.sin(entity.f_19797_ * 0.075F) * 0.012F;
                poseStack.m_85841_(breath, breath, breath);
                VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(STAR_SURFACE));
                drawSphere(poseStack, consumer, 15728880, this.tint(entity), 0.42F,
                        Math.max(18, this.segments(entity) / 2), Math.max(10, this.rings(entity) / 2));
                poseStack.m_85849_();
                return;
            }
            // Rings are drawn before the distance cutoff below, so ringed bodies keep their rings
            // at any distance.
            if (entity.isRinged()) {
                renderPlanetRings(entity, poseStack, buffer, packedLight);
            }
            if (entity.isHomeEarth() || entity.isHomeMoon() || entity.isNamek()
                    || cameraDistanceSquared(entity) > 380.0D * 380.0D) {
                return;
            }
            if (entity.isMoon()) {
                return;
            }
            // The seed modulo 16 picks one of sixteen part variants, 0 to 15, used in each layer's
            // file name.
            int variant = (int) Math.floorMod(entity.getPlanetSeed(), 16L);
            if (!entity.isGasGiant()) {
                // Each shell is scaled a little larger than the last (1.006, 1.011, 1.025), so
                // land sits under the lights and clouds sit outermost without sharing a surface.
                renderOptionalLayer(entity, poseStack, buffer, packedLight,
                        "land/land_" + variant + ".png", 0xFFFFFF, 1.0F, 1.006F);
                renderOptionalLayer(entity, poseStack, buffer, packedLight,
                        "lights/lights_" + variant + ".png", 0xFFF2A8, 0.90F, 1.011F);
            }
            renderOptionalLayer(entity, poseStack, buffer, packedLight,
                    "clouds/clouds_" + variant + ".png", entity.isGasGiant() ? 0xFFF0D0 : 0xFFFFFF,
                    entity.isGasGiant() ? 0.88F : 0.72F, 1.025F);
        }

        /**
         * Flat ring band in the body's local plane, from 1.22 to 1.72 times the body radius,
         * because the pose is already scaled. It fades from 0.74 alpha inside to 0.38 at the edge.
         * It uses 24 slices beyond 420 blocks and 52 nearer.
         */
        private static void renderPlanetRings(DeepSpacePlanetEntity entity, PoseStack poseStack,
                                              MultiBufferSource buffer, int packedLight) {
            int segments = cameraDistanceSquared(entity) > 420.0D * 420.0D ? 24 : 52;
            VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(RING_SURFACE));
            PoseStack.Pose pose = poseStack.m_85850_();
            float red = 0.88F, green = 0.76F, blue = 0.58F;
            for (int segment = 0; segment < segments; segment++) {
                double a0 = Math.PI * 2.0D * segment / segments;
                double a1 = Math.PI * 2.0D * (segment + 1) / segments;
                ringVertex(consumer, pose, a0, 1.22F, 0.0F, red, green, blue, 0.74F, packedLight);
                ringVertex(consumer, pose, a1, 1.22F, 0.0F, red, green, blue, 0.74F, packedLight);
                ringVertex(consumer, pose, a1, 1.72F, 1.0F, red, green, blue, 0.38F, packedLight);
                ringVertex(consumer, pose, a0, 1.72F, 1.0F, red, green, blue, 0.38F, packedLight);
            }
        }

        private static void ringVertex(VertexConsumer consumer, PoseStack.Pose pose, double angle,
                                       float radius, float band, float red, float green, float blue,
                                       float alpha, int packedLight) {
            float x = (float) Math.cos(angle) * radius;
            float z = (float) Math.sin(angle) * radius;
            // UVs trace circles around the texture centre, with radius 0.20 on the inner edge and
            // 0.48 on the outer. The coordinates stay between 0.02 and 0.98, and the texture is
            // read radially.
            float u = 0.5F + (float) Math.cos(angle) * (0.20F + band * 0.28F);
            float v = 0.5F + (float) Math.sin(angle) * (0.20F + band * 0.28F);
            consumer.m_252986_(pose.m_252922_(), x, 0.0F, z)
                    .m_85950_(red, green, blue, alpha)
                    .m_7421_(u, v)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(packedLight)
                    .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                    .m_5752_();
        }

        private void renderOptionalLayer(DeepSpacePlanetEntity entity, PoseStack poseStack,
                                         MultiBufferSource buffer, int packedLight, String path,
                                         int tint, float alpha, float scale) {
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("noeabosses",
                    "textures/entity/deep_space/planet_parts/" + path);
            // A missing part texture skips the layer silently. The result is cached per texture,
            // so later frames skip the lookup.
            if (!PART_CACHE.computeIfAbsent(texture, key -> Minecraft.m_91087_()
                    .m_91098_().m_213713_(key).isPresent())) {
                return;
            }
            poseStack.m_85836_();
            poseStack.m_85841_(scale, scale, scale);
            VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(texture));
            // The layer reuses the body's own facet counts, so its shell lines up with the main
            // sphere.
            drawSphere(poseStack, consumer, packedLight, tint, alpha,
                    segments(entity), rings(entity));
            poseStack.m_85849_();
        }
    }

    /**
     * Renderer for asteroids using the base render path, with a fixed 8 by 6 sphere (48 quads) and
     * a faster spin than planets.
     */
    public static final class Asteroid extends DeepSpaceSphereRenderer<DeepSpaceAsteroidEntity> {
        private static final int[] PALETTE = {0x777777, 0x8B6850, 0x8A6E43, 0x675A82};

        public Asteroid(EntityRendererProvider.Context context) {
            super(context, 0.8F);
        }

        @Override
        protected float radius(DeepSpaceAsteroidEntity entity) {
            return entity.getVisualRadius();
        }

        @Override
        protected double verticalOffset(DeepSpaceAsteroidEntity entity) {
            return entity.m_20206_() * 0.5D;
        }

        @Override
        protected int tint(DeepSpaceAsteroidEntity entity) {
            // Variant modulo 4 picks the colour, so any int, including a negative one, maps to a
            // valid entry.
            return PALETTE[Math.floorMod(entity.getVariant(), PALETTE.length)];
        }

        @Override
        protected float rotationSpeed(DeepSpaceAsteroidEntity entity) {
            // 1.25 per tick, against 0.08 for planets, so asteroids visibly tumble while planets
            // turn slowly.
            return 1.25F;
        }

        @Override
        protected int segments(DeepSpaceAsteroidEntity entity) {
            return 8;
        }

        @Override
        protected int rings(DeepSpaceAsteroidEntity entity) {
            return 6;
        }
    }
}
