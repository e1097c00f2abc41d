/*
 * Loads eight shader programs when Forge's shader registration event fires and stores each in a
 * static field that its accessor returns; the accessors return null until the event has run. Every
 * program is a BlendedShader, which enables blending when it is applied. PodAuraBloom.close runs
 * each time the event fires, before any new program is registered.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Listens on the mod event bus and only on the client distribution.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CelestialShaders {
    private static ShaderInstance color;
    private static ShaderInstance texture;
    private static ShaderInstance textureColor;
    private static ShaderInstance skyEntity;
    private static ShaderInstance worldEntity;
    private static ShaderInstance star;
    private static ShaderInstance podAura;
    private static ShaderInstance podBloom;

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {

        PodAuraBloom.close();
        // Each callback stores its program once it is loaded. Each vertex format must match the
        // attributes declared by that shader's definition; pod_aura and celestial_color share
        // f_85815_.
        event.registerShader(new BlendedShader(event.getResourceProvider(), id("pod_aura"), DefaultVertexFormat.f_85815_), shader -> podAura = shader);
        event.registerShader(new BlendedShader(event.getResourceProvider(), id("pod_bloom"), DefaultVertexFormat.f_85817_), shader -> podBloom = shader);
        event.registerShader(new BlendedShader(event.getResourceProvider(), id("celestial_color"), DefaultVertexFormat.f_85815_), shader -> color = shader);
        event.registerShader(new BlendedShader(event.getResourceProvider(), id("celestial_texture"), DefaultVertexFormat.f_85817_), shader -> texture = shader);
        event.registerShader(new BlendedShader(event.getResourceProvider(), id("celestial_texture_color"), DefaultVertexFormat.f_85819_), shader -> textureColor = shader);
        // Both entity programs and the star program use f_85812_, the format that
        // CelestialRenderType builds its meshes in.
        event.registerShader(new BlendedShader(event.getResourceProvider(), id("celestial_sky_entity"), DefaultVertexFormat.f_85812_), shader -> skyEntity = shader);
        event.registerShader(new BlendedShader(event.getResourceProvider(), id("celestial_world_entity"), DefaultVertexFormat.f_85812_), shader -> worldEntity = shader);
        event.registerShader(new BlendedShader(event.getResourceProvider(), id("celestial_star"), DefaultVertexFormat.f_85812_), shader -> star = shader);
    }

    /**
     * Called through a method reference by CelestialRenderType.STAR, so a program replaced on a
     * later registration is picked up without rebuilding that type.
     */
    public static ShaderInstance star() {
        return star;
    }

    public static ShaderInstance podAura() {
        return podAura;
    }

    public static ShaderInstance podBloom() {
        return podBloom;
    }

    public static ShaderInstance color() {
        return color;
    }

    public static ShaderInstance texture() {
        return texture;
    }

    public static ShaderInstance textureColor() {
        return textureColor;
    }

    public static ShaderInstance skyEntity() {
        return skyEntity;
    }

    public static ShaderInstance worldEntity() {
        return worldEntity;
    }

    private static final class BlendedShader extends ShaderInstance {
        BlendedShader(ResourceProvider resources, ResourceLocation name, VertexFormat format) throws IOException {
            super(resources, name, format);
        }

        /**
         * Runs the parent's step first and then enables blending, so blending is on after this
         * call whatever state the parent left.
         */
        @Override
        public void m_173363_() {
            super.m_173363_();
            RenderSystem.enableBlend();
        }
    }

    /**
     * Example: id("celestial_star") gives noeabosses:celestial_star.
     */
    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("noeabosses", name);
    }

    private CelestialShaders() {
    }
}
