/*
 * Keeps a post-processing chain from the ki_sense.json resource together with a TextureTarget
 * sized to the main render target. captureDepth builds both lazily, rebuilds them after a resource
 * reload, and resizes them when the main target's size changes. It returns whether the pair is
 * ready for this frame. apply then runs the chain, passes depth back to the main target and
 * restores the render state. Any exception latches failed, which switches the filter off until the
 * next reload clears it.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UniverseSenseVision {
    private static PostChain chain;
    private static TextureTarget depth;
    /**
     * Starts true so the first capture does setup; volatile so a write from the reload listener is
     * seen by the render path.
     */
    private static volatile boolean reload = true;
    /**
     * Once set, captureDepth returns false straight away until a reload resets it.
     */
    private static boolean failed;
    private static int width, height;

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        // The listener only raises the flag; the old chain and target are closed on the next
        // captureDepth.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> reload = true);
    }

    static boolean captureDepth() {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        try {
            if (reload) {
                reload = false;
                failed = false;
                if (chain != null) chain.close();
                if (depth != null) depth.m_83930_();
                chain = null;
                depth = null;
            }
            if (failed) return false;
            if (chain == null) {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), main,
                        new ResourceLocation("noeabosses", "shaders/post/ki_sense.json"));
                depth = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
                // -1 forces the size block below to run for newly built objects.
                width = height = -1;
            }
            // The chain and depth target follow the main target's dimensions whenever they change.
            if (width != main.f_83915_ || height != main.f_83916_) {
                width = main.f_83915_;
                height = main.f_83916_;
                chain.m_110025_(width, height);
                depth.m_83941_(width, height, Minecraft.f_91002_);
            }
            if (main.isStencilEnabled() && !depth.isStencilEnabled()) depth.enableStencil();
            depth.m_83945_(main);
            return true;
        } catch (Exception exception) {
            failed = true;
            LogUtils.getLogger().warn("Could not render Ki Sense monochrome filter; retrying on resource reload",
                    exception);
            return false;
        } finally {
            // Runs on every path, including early returns and exceptions.
            main.m_83947_(true);
        }
    }

    static void apply(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        try {
            // chain is not null-checked; apply depends on captureDepth having returned true
            // earlier in the same frame.
            chain.m_110023_(partialTick);
            main.m_83945_(depth);
        } finally {
            // Puts back the saved projection and sorting, depth testing, depth writes, default
            // blending and a white shader color, even if the chain throws.
            main.m_83947_(true);
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private UniverseSenseVision() {}
}
