/*
 * Keeps three off-screen targets for a blur bloom. begin sizes them to the main target and leaves
 * the full-resolution mask bound for the aura draws. finish blurs the mask horizontally into a
 * quarter-size target, then vertically into a second one, and adds the sharp mask and the blurred
 * result onto the main target. finish reads the mask that begin prepared, so the two must run in
 * that order. close frees all three targets, and begin also calls it whenever the size changes.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;

/** Owns the pod-aura bloom mask and blur targets. */
final class PodAuraBloom {
    /**
     * All three are created and freed together, so begin checks only mask.
     */
    private static TextureTarget mask, horizontal, vertical;

    private PodAuraBloom() {}

    static void begin() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Rebuilt when the main resolution changes; a 1920x1080 window gives blur targets of
        // 480x270.
        if (mask == null || mask.f_83915_ != main.f_83915_
                || mask.f_83916_ != main.f_83916_) {
            close();
            mask = new TextureTarget(main.f_83915_, main.f_83916_, true,
                    Minecraft.f_91002_);
            // Math.max keeps the blur targets at least one pixel on a side when the window is
            // under four pixels.
            horizontal = new TextureTarget(Math.max(1, main.f_83915_ / 4),
                    Math.max(1, main.f_83916_ / 4), false, Minecraft.f_91002_);
            vertical = new TextureTarget(horizontal.f_83915_, horizontal.f_83916_,
                    false, Minecraft.f_91002_);
            mask.m_83931_(0f, 0f, 0f, 0f);
            horizontal.m_83931_(0f, 0f, 0f, 0f);
            vertical.m_83931_(0f, 0f, 0f, 0f);
            mask.m_83936_(GL11.GL_LINEAR);
            horizontal.m_83936_(GL11.GL_LINEAR);
            vertical.m_83936_(GL11.GL_LINEAR);
        }
        // Give the mask a stencil buffer when the main target has one.
        if (main.isStencilEnabled() && !mask.isStencilEnabled()) mask.enableStencil();
        // Clears the mask, fills it from the main target through m_83945_, and binds it so the
        // following draws land in the mask.
        mask.m_83954_(Minecraft.f_91002_);
        mask.m_83945_(main);
        mask.m_83947_(true);
    }

    static void finish() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // ONE/ZERO makes each blur pass overwrite its target instead of adding to old
            // contents.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ZERO);
            horizontal.m_83947_(true);
            // The horizontal step is two mask texels, for example 2/1920; the vertical pass steps
            // 1.5 texels of the smaller target.
            quad(mask, 2f / mask.f_83915_, 0f, 1f);
            vertical.m_83947_(true);
            quad(horizontal, 0f, 1.5f / horizontal.f_83916_, 1f);
            main.m_83947_(true);
            // ONE/ONE adds onto the scene: first the sharp mask at full strength, then the blur at
            // 0.22.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE);
            quad(mask, 0f, 0f, 1f);
            quad(vertical, 0f, 0f, 0.22f);
        } finally {
            // Runs even if a pass throws, rebinding the main target and restoring the default
            // depth, cull and blend state.
            main.m_83947_(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
        }
    }

    private static void quad(TextureTarget source, float stepX, float stepY,
            float strength) {
        ShaderInstance shader = CelestialShaders.podBloom();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, source.m_83975_());
        shader.m_173356_("BlurStep").m_7971_(stepX, stepY);
        shader.m_173356_("Strength").m_5985_(strength);
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder builder = tessellator.m_85915_();
        // The quad spans -1 to 1 in x and y with UVs from 0 to 1, so the whole source texture maps
        // onto it.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        builder.m_5483_(-1, -1, 0).m_7421_(0f, 0f).m_5752_();
        builder.m_5483_(1, -1, 0).m_7421_(1f, 0f).m_5752_();
        builder.m_5483_(1, 1, 0).m_7421_(1f, 1f).m_5752_();
        builder.m_5483_(-1, 1, 0).m_7421_(0f, 1f).m_5752_();
        tessellator.m_85914_();
    }

    /**
     * When nothing is allocated, this only nulls the fields; begin relies on this before it
     * reallocates.
     */
    static void close() {
        if (mask != null) {
            mask.m_83930_();
            horizontal.m_83930_();
            vertical.m_83930_();
        }
        vertical = horizontal = mask = null;
    }
}
