/*
 * Detects translucent "glass" faces on GeckoLib quads and draws them late, after the level, when a
 * shader pack is active outside its shadow pass in SPACE or PLANET_SURFACE. shouldDefer reads each
 * texture's alpha once into a Mask, then classifies each quad by the texels under its UV rectangle
 * and caches the answer. Renderers that get true enqueue a draw that writes into buffer. render
 * runs those draws at AFTER_LEVEL and flushes them through this class's own buffer source. Pending
 * draws are cleared at every frame start and on logout, and masks are cleared on every resource
 * reload.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class PodGlassPass extends RenderStateShard {
    /**
     * Draws queued during the current frame, run once at AFTER_LEVEL.
     */
    private static final List<Runnable> PENDING = new ArrayList<>();
    /**
     * Alpha mask per texture, filled lazily by shouldDefer and cleared by the reload listener in
     * Resources.
     */
    private static final Map<ResourceLocation, Mask> MASKS = new ConcurrentHashMap<>();
    /**
     * One render type per texture, created on first use and never cleared.
     */
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();
    /**
     * Separate immediate buffer source, so deferred glass is flushed on its own rather than with
     * the level's buffers.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(4096));

    public static boolean shouldDefer(ResourceLocation texture, GeoQuad quad) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // False sends the quad down the normal path: no level, another dimension, no shader pack,
        // or the shadow pass.
        if (level == null || (!level.m_46472_().equals(DeepSpaceTravel.SPACE)
                && !level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE))
                || !ShaderPackCompatibility.active() || ShaderPackCompatibility.shadowPass()) {
            return false;
        }
        return MASKS.computeIfAbsent(texture, PodGlassPass::readMask).glass(quad);
    }

    public static void enqueue(Runnable draw) {
        PENDING.add(draw);
    }

    public static VertexConsumer buffer(ResourceLocation texture) {
        // The two booleans turn off crumbling and turn on sorting at upload, letting translucent
        // quads draw back to front.
        return BUFFERS.m_6299_(TYPES.computeIfAbsent(texture, t -> RenderType.m_173215_(
                "noea_pod_glass", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.m_110628_().m_173292_(f_173066_)
                        .m_173290_(new TextureStateShard(t, false, false))
                        .m_110685_(f_110139_).m_110661_(f_110110_).m_110671_(f_110152_)
                        .m_110677_(f_110154_).m_110663_(f_110113_).m_110687_(f_110115_)
                        .m_110691_(false))));
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Clearing at frame start discards draws queued in a frame that never reached AFTER_LEVEL.
        if (event.phase == TickEvent.Phase.START) {
            PENDING.clear();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        PENDING.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || PENDING.isEmpty()) {
            return;
        }
        // Copied so the caller's shader color survives setShaderColor; draws then run at plain
        // white.
        float[] color = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        try {
            for (Runnable draw : PENDING) {
                draw.run();
            }
            // Flushes every batch the draws wrote into BUFFERS.
            BUFFERS.m_109911_();
        } finally {
            // Clearing and restoring happen even if a draw throws, so a failed frame cannot replay
            // or leave the tint changed.
            PENDING.clear();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }

    private static Mask readMask(ResourceLocation texture) {
        // Reads the texture directly from the resource manager and keeps the top byte of each
        // pixel, the alpha, in row-major order (index y*w+x).
        try (InputStream stream = Minecraft.m_91087_().m_91098_().m_215593_(texture)
                .m_215507_(); NativeImage image = NativeImage.m_85058_(stream)) {
            int w = image.m_84982_();
            int h = image.m_85084_();
            byte[] alpha = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    alpha[(y * w) + x] = (byte) (image.m_84985_(x, y) >>> 24);
                }
            }
            return new Mask(w, h, alpha);
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Cannot inspect pod glass texture {}", texture, exception);
            // An unreadable texture gets a zero-width mask, which classify always rejects, so its
            // quads are never deferred.
            return new Mask(0, 0, new byte[0]);
        }
    }

    private static final class Mask {
        private final int width;
        private final int height;
        private final byte[] alpha;
        /**
         * Keyed by quad object identity, so each GeoQuad is classified once for as long as this
         * mask lives.
         */
        private final Map<GeoQuad, Boolean> faces = new IdentityHashMap<>();

        Mask(int width, int height, byte[] alpha) {
            this.width = width;
            this.height = height;
            this.alpha = alpha;
        }

        boolean glass(GeoQuad quad) {
            return faces.computeIfAbsent(quad, this::classify);
        }

        private boolean classify(GeoQuad quad) {
            if (width == 0) {
                return false;
            }
            float u0 = 1;
            float v0 = 1;
            float u1 = 0;
            float v1 = 0;
            for (GeoVertex vertex : quad.vertices()) {
                u0 = Math.min(u0, vertex.texU());
                v0 = Math.min(v0, vertex.texV());
                u1 = Math.max(u1, vertex.texU());
                v1 = Math.max(v1, vertex.texV());
            }
            // UV bounds become the texels whose centres lie inside. With width 16, u0 = 0.25 and
            // u1 = 0.5, x0 = ceil(3.5) = 4 and x1 = floor(7.4999) = 7. The 0.5001 keeps out a
            // texel whose centre falls exactly on the upper edge.
            int x0 = Math.max(0, (int) Math.ceil((u0 * width) - 0.5));
            int y0 = Math.max(0, (int) Math.ceil((v0 * height) - 0.5));
            int x1 = Math.min(width - 1, (int) Math.floor((u1 * width) - 0.5001));
            int y1 = Math.min(height - 1, (int) Math.floor((v1 * height) - 0.5001));
            // A quad with no vertices, or a rectangle covering no texel centre, leaves x0 > x1;
            // the loop then never runs and the quad is not glass.
            boolean translucent = false;
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    int a = Byte.toUnsignedInt(alpha[(y * width) + x]);
                    // Any fully opaque texel rejects the quad; otherwise partial alpha marks it as glass.
                    if (a == 255) {
                        return false;
                    }
                    if (a > 0) {
                        translucent = true;
                    }
                }
            }
            // A region that is fully transparent throughout also returns false.
            return translucent;
        }
    }

    @Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Resources {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // Runs on the mod bus. Re-reading masks after a reload picks up changed textures;
            // cached render types are kept.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> MASKS.clear());
        }
    }

    /**
     * The no-op setup and clear actions only satisfy the RenderStateShard constructor; the
     * subclass lets buffer use the inherited shard constants.
     */
    private PodGlassPass() {
        super("noea_pod_glass", () -> {
        }, () -> {
        });
    }
}
