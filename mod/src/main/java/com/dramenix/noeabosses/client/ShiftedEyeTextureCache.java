/*
 * Builds and caches copies of a texture shifted up or down by a few pixels. shifted clamps the
 * offset and looks up the result by source and offset. On a miss it calls create, which reads the
 * source image, moves its rows, and registers the copy as a dynamic texture. Any failure in create
 * yields the unchanged source, and that result is cached like a success, so a failed request is
 * not read again.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public final class ShiftedEyeTextureCache {
    private static final Map<Key, ResourceLocation> CACHE = new HashMap<>();

    public static ResourceLocation shifted(ResourceLocation source, int pixelOffset) {
        // A zero offset skips both the cache and any image work.
        if (pixelOffset == 0) return source;
        // Offsets are clamped to eight pixels either way, so requests for 12 and 8 share one cache
        // entry.
        int bounded = Math.max(-8, Math.min(8, pixelOffset));
        Key key = new Key(source, bounded);
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) return cached;
        ResourceLocation result = create(source, bounded);
        CACHE.put(key, result);
        return result;
    }

    private static ResourceLocation create(ResourceLocation source, int pixelOffset) {
        Minecraft minecraft = Minecraft.m_91087_();
        Resource resource = minecraft.m_91098_().m_213713_(source).orElse(null);
        if (resource == null) return source;
        try (InputStream stream = resource.m_215507_(); NativeImage original = NativeImage.m_85058_(stream)) {
            NativeImage shifted = new NativeImage(original.m_84982_(), original.m_85084_(), true);
            try {
                for (int y = 0; y < original.m_85084_(); y++) {
                    // Source row y lands at y minus the offset. With offset 2, row 2 becomes row
                    // 0, and the bottom two rows are never written, so they keep the new image's
                    // initial pixels.
                    int destinationY = y - pixelOffset;
                    if (destinationY < 0 || destinationY >= original.m_85084_()) continue;
                    for (int x = 0; x < original.m_84982_(); x++) {
                        shifted.m_84988_(x, destinationY, original.m_84985_(x, y));
                    }
                }
            } catch (RuntimeException ex) {
                // Until a DynamicTexture wraps it, the copy has no other owner, so it has to be
                // closed here before rethrowing.
                shifted.close();
                throw ex;
            }
            // The name combines the namespace, the path hash in hex, and the direction with its
            // size; an offset of -3 ends in down3.
            String name = "noea_eye_" + source.m_135827_() + "_" +
                    Integer.toHexString(source.m_135815_().hashCode()) + "_" +
                    (pixelOffset < 0 ? "down" + -pixelOffset : "up" + pixelOffset);
            return minecraft.m_91097_().m_118490_(name, new DynamicTexture(shifted));
        } catch (IOException | RuntimeException ignored) {
            return source;
        }
    }

    private ShiftedEyeTextureCache() {}

    private record Key(ResourceLocation source, int pixelOffset) {}
}
