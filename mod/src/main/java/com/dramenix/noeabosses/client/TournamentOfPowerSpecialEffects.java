/*
 * Registers a client dimension effects object under noeabosses:tournament_of_power and replaces
 * that dimension's sky with a tinted, textured sphere around the camera. The mod-bus register
 * handler creates the single instance. The game then calls renderSky, which sets render state,
 * writes a latitude/longitude grid of quads through skyVertex, draws them and restores state in a
 * finally block. The cloud and sky overrides both return true so the built-in versions are
 * skipped, and the two other overrides return fixed values.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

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
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TournamentOfPowerSpecialEffects extends DimensionSpecialEffects {

    /**
     * The sphere has 48 × 24 = 1152 quads (4608 vertices) per frame, and raising either count adds
     * quads linearly.
     */
    private static final int LONGITUDE_SEGMENTS = 48;
    private static final int LATITUDE_SEGMENTS = 24;
    /**
     * This is the distance of every sky vertex from the origin of the current pose.
     */
    private static final float SKY_RADIUS = 100F;
    private static final ResourceLocation EFFECT_ID =
            ResourceLocation.fromNamespaceAndPath("noeabosses", "tournament_of_power");
    private static final ResourceLocation SKY = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/environment/tournament_of_power_sky.png");

    /**
     * The constructor is private, so instances come only from register. The arguments follow the
     * vanilla constructor order: cloud height NaN, no ground, END sky type, forced bright lightmap
     * and no constant ambient light.
     */
    private TournamentOfPowerSpecialEffects() {
        super(Float.NaN, false, SkyType.END, true, false);
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(EFFECT_ID, new TournamentOfPowerSpecialEffects());
    }

    /**
     * Returns the same dark purple vector whatever color and daylight values are passed in.
     */
    @Override
    public Vec3 m_5927_(Vec3 color, float daylight) {
        return new Vec3(0.012D, 0.006D, 0.028D);
    }

    @Override
    public boolean m_5781_(int fogX, int fogY) {
        return false;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick,
                                PoseStack poseStack, double camX, double camY, double camZ, Matrix4f projectionMatrix) {
        return true; // Prevent vanilla cloud rendering.
    }

    /**
     * Returning true tells the caller that the sky has been drawn here, so the built-in sky is not
     * rendered.
     */
    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // Draw a textured sphere around the camera without depth testing.
        RenderSystem.disableDepthTest();
        // Depth writes and face culling are off, so the inside of the sphere is visible from
        // within it and the sky leaves no depth that would hide terrain drawn later.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, SKY);
        // Tint the sky texture.
        RenderSystem.setShaderColor(0.72F, 0.64F, 0.90F, 1F);

        try {
            Tesselator tesselator = Tesselator.m_85913_();
            BufferBuilder buffer = tesselator.m_85915_();
            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            // QUADS mode groups each four consecutive vertices into one face, which matches the
            // four skyVertex calls per cell.
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

            for (int latitude = 0; latitude < LATITUDE_SEGMENTS; latitude++) {
                // phi runs from -π/2 at latitude 0 (the bottom pole) to π/2 after the last band;
                // for example, band 12 starts at phi = 0, the horizon.
                double phi0 = -Math.PI / 2D + Math.PI * latitude / LATITUDE_SEGMENTS;
                double phi1 = -Math.PI / 2D + Math.PI * (latitude + 1) / LATITUDE_SEGMENTS;
                // v goes from 1 at the bottom pole to 0 at the top, so the texture's top row maps
                // to the top of the sky.
                float v0 = 1F - latitude / (float) LATITUDE_SEGMENTS;
                float v1 = 1F - (latitude + 1) / (float) LATITUDE_SEGMENTS;

                for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
                    double theta0 = Math.PI * 2D * longitude / LONGITUDE_SEGMENTS;
                    double theta1 = Math.PI * 2D * (longitude + 1) / LONGITUDE_SEGMENTS;
                    // u wraps once around the sphere, and the last cell ends at u = 1, theta = 2π,
                    // meeting the first cell's seam at u = 0.
                    float u0 = longitude / (float) LONGITUDE_SEGMENTS;
                    float u1 = (longitude + 1) / (float) LONGITUDE_SEGMENTS;

                    skyVertex(buffer, matrix, theta0, phi0, u0, v0);
                    skyVertex(buffer, matrix, theta1, phi0, u1, v0);
                    skyVertex(buffer, matrix, theta1, phi1, u1, v1);
                    skyVertex(buffer, matrix, theta0, phi1, u0, v1);
                }
            }

            tesselator.m_85914_();
        } finally {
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

    /**
     * Converts the two angles to a point on the sphere, where theta sweeps around the vertical
     * axis and phi is elevation. For theta = 0, phi = 0 the point is (100, 0, 0), and at phi =
     * -π/2 the horizontal term is almost zero, giving about (0, -100, 0).
     */
    private static void skyVertex(BufferBuilder buffer, Matrix4f matrix,
                                   double theta, double phi, float u, float v) {
        float horizontal = (float) Math.cos(phi) * SKY_RADIUS;
        float x = horizontal * (float) Math.cos(theta);
        float y = (float) Math.sin(phi) * SKY_RADIUS;
        float z = horizontal * (float) Math.sin(theta);
        buffer.m_252986_(matrix, x, y, z).m_7421_(u, v).m_5752_();
    }
}
