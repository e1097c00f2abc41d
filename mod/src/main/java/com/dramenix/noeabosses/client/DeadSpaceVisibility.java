/*
 * Keeps a per-frame opacity for rendering in the SPACE dimension and dims vertices written through
 * wrapped buffer sources. At the start of each render tick, update derives a target from the
 * player's interpolated height and the configured fade width. It then eases the stored opacity
 * toward that target over real time, and outside SPACE it resets opacity to 1. Renderers call
 * hidden to skip drawing entirely, fade to wrap their buffer source, and surface or cutout to pick
 * a render type that matches whether wrapping took place. The static level, last and opacity
 * values are cleared on logout.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeadSpaceFade;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.NoeaClientConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class DeadSpaceVisibility {
    /**
     * Together these record the level and the millisecond clock of the previous update. A last of
     * 0 means there is no earlier sample to ease from.
     */
    private static ClientLevel level;
    private static long last;
    private static float opacity = 1F;

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) update(event.renderTickTime);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        level = null;
        last = 0;
        opacity = 1F;
    }

    public static float opacity() {
        return opacity;
    }

    private static float update(float partial) {
        var mc = Minecraft.m_91087_();
        var current = mc.f_91073_;
        if (current == null || mc.f_91074_ == null || !current.m_46472_().equals(DeepSpaceTravel.SPACE)) {
            level = current;
            last = 0;
            opacity = 1F;
            return 1F;
        }

        // Before the client config spec is loaded, the declared defaults are used in place of
        // reading the values.
        double width = NoeaClientConfig.SPEC.isLoaded() ? NoeaClientConfig.DEAD_SPACE_FADE_WIDTH.get()
                : NoeaClientConfig.DEAD_SPACE_FADE_WIDTH.getDefault();
        double seconds = NoeaClientConfig.SPEC.isLoaded() ? NoeaClientConfig.DEAD_SPACE_FADE_SECONDS.get()
                : NoeaClientConfig.DEAD_SPACE_FADE_SECONDS.getDefault();
        // The player's Y is interpolated between the previous and current tick by the partial
        // tick, so the fade follows smooth movement.
        float target = DeadSpaceFade.target(Mth.m_14139_(partial, mc.f_91074_.f_19791_, mc.f_91074_.m_20186_()), width);
        long now = Util.m_137550_();
        // On the first frame in a level, or after a reset, opacity snaps straight to the target
        // rather than easing from a value left over from another level.
        if (level == current && last != 0) {
            // Repeated calls within the same millisecond are skipped, so a zero time step never
            // reaches approach.
            if (now != last) {
                // The step is capped at 0.1 seconds. A 16 ms frame passes 0.016, while a 500 ms
                // stall passes only 0.1, so one hitch cannot jump the fade.
                opacity = DeadSpaceFade.approach(opacity, target, Math.min(0.1, (now - last) / 1000D), seconds);
                last = now;
            }
            return opacity;
        }
        level = current;
        last = now;
        opacity = target;
        return target;
    }

    public static boolean hidden() {
        return opacity() <= 0F;
    }

    public static MultiBufferSource fade(MultiBufferSource source) {
        float alpha = opacity();
        // A fully opaque source, or one that is already wrapped, is returned as is, which keeps
        // alpha from being multiplied twice.
        return alpha >= 1F || source instanceof FadedSource ? source : new FadedSource(source, alpha);
    }

    public static RenderType surface(MultiBufferSource source, ResourceLocation texture) {
        // The fading surface type is chosen only when the source was wrapped, so faded alpha
        // actually blends.
        return source instanceof FadedSource ? CelestialRenderType.fadingSurface(texture) : CelestialRenderType.surface(texture);
    }

    public static RenderType cutout(MultiBufferSource source, ResourceLocation texture) {
        return source instanceof FadedSource ? CelestialRenderType.fadingSurface(texture) : RenderType.m_110458_(texture);
    }

    private record FadedSource(MultiBufferSource source, float opacity) implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Only the two plasma render types are treated as additive.
            return new FadedVertex(source.m_6299_(type), opacity, type == BlackHoleRenderType.PLASMA
                    || type == BlackHoleRenderType.WORLD_PLASMA);
        }
    }

    // Additive render types also scale the colour, since their alpha alone does not dim them.
    private record FadedVertex(VertexConsumer out, float opacity, boolean additive) implements VertexConsumer {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            out.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int alpha) {
            // Example at opacity 0.5 on an additive type: r 200 becomes 100 and alpha 255 becomes
            // 127. Non-additive types keep their RGB and scale only alpha.
            out.m_6122_(additive ? (int) (r * opacity) : r, additive ? (int) (g * opacity) : g,
                    additive ? (int) (b * opacity) : b, (int) (alpha * opacity));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            out.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            out.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            out.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            out.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            out.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int alpha) {
            // The default colour is scaled by the same rule as per-vertex colour, so both paths
            // dim alike.
            out.m_7404_(additive ? (int) (r * opacity) : r, additive ? (int) (g * opacity) : g,
                    additive ? (int) (b * opacity) : b, (int) (alpha * opacity));
        }

        @Override
        public void m_141991_() {
            out.m_141991_();
        }
    }

    private DeadSpaceVisibility() {
    }
}
