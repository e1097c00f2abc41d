/*
 * Builds one combined clothing texture per outfit name for Alien inhabitants, choosing the outfit
 * from the configured list. texture picks a name from the entity's m_20148_ hash, asks build to
 * load up to two armor layers through read, and remaps their pixels into the 64x64 skin layout. It
 * then uploads the result as a dynamic texture. Results, including failures stored as null, are
 * kept in CACHE until a client resource reload releases and clears them. All of this state is
 * static.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FusionOutfitPalette;
import com.dramenix.noeabosses.FusionOutfits;
import com.dramenix.noeabosses.V1Config;
import com.dramenix.noeabosses.entity.AlienInhabitantEntity;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Merges an armor texture's two layers into one dynamic Alien clothing texture. */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AlienClothesTextures {
    /**
     * Maps outfit name to registered texture location; a null value marks a build that failed, so
     * it is not retried until reload.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    public static ResourceLocation texture(AlienInhabitantEntity alien) {
        // An empty list falls back to piccolo_gi. Otherwise only the first 32 entries can be
        // picked: with a hash of -7 and 5 entries, floorMod gives index 3.
        List<? extends String> outfits = V1Config.value(V1Config.ALIEN_OUTFITS);
        String name = outfits.isEmpty() ? "piccolo_gi" : outfits.get(Math.floorMod(
            alien.m_20148_().hashCode(), Math.min(32, outfits.size())));
        // containsKey rather than a get-null check, so a cached null failure is not rebuilt on
        // every call.
        if (!CACHE.containsKey(name)) CACHE.put(name, build(name));
        ResourceLocation result = CACHE.get(name);
        // A failed outfit falls back to piccolo_gi. If that also failed, null is returned.
        if (result == null && !name.equals("piccolo_gi")) {
            if (!CACHE.containsKey("piccolo_gi")) CACHE.put("piccolo_gi", build("piccolo_gi"));
            return CACHE.get("piccolo_gi");
        }
        return result;
    }

    /**
     * Returns null when the dragonminez armor layer resource does not exist; read failures
     * propagate as IOException.
     */
    private static NativeImage read(String name, int layer) throws IOException {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(
            ResourceLocation.fromNamespaceAndPath("dragonminez",
                "textures/armor/" + name + "_layer" + layer + ".png"));
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().m_215507_()) {
            return NativeImage.m_85058_(in);
        }
    }

    private static ResourceLocation build(String name) {
        // A missing layer comes back as null, which try-with-resources accepts by skipping its
        // close. Layer 1 is required; layer 2 is optional.
        try (NativeImage upper = read(name, 1); NativeImage lower = read(name, 2)) {
            if (upper == null || upper.m_84982_() != upper.m_85084_() || upper.m_84982_() > 2048 ||
                lower != null && (lower.m_84982_() != lower.m_85084_() || lower.m_84982_() > 2048)) return null;
            // Output side is the larger layer's m_84982_, capped at 512. For example, 1024 and 256
            // give 512.
            int size = Math.min(512, Math.max(upper.m_84982_(), lower == null ? 0 : lower.m_84982_()));
            NativeImage image = new NativeImage(size, size, true);
            try {
                for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
                    // Scales each output pixel into 64x64 coordinates (x=100 at size 128 gives
                    // u=50), then baseUv returns a packed source coordinate with u in the high
                    // bits and v in the low 8.
                    int u = x * 64 / size, v = y * 64 / size;
                    int uv = FusionOutfits.baseUv(u, v), su = uv >>> 8, sv = uv & 255;
                    // Only three rectangles of the 64x64 layout receive fabric; every other pixel
                    // is written as 0.
                    boolean fabric = (su >= 16 && su < 56 && sv >= 16 && sv < 32)
                        || (su < 16 && sv >= 16 && sv < 32) || (su >= 16 && su < 48 && sv >= 48 && sv < 64);
                    if (!fabric) {
                        image.m_84988_(x, y, 0);
                        continue;
                    }
                    // Shifts by the UV difference rescaled to output size, then rescales into each
                    // layer's own resolution, so layers of different sizes sample the same spot.
                    int sx = x + (su - u) * size / 64, sy = y + (sv - v) * size / 64;
                    int a = upper.m_84985_(sx * upper.m_84982_() / size, sy * upper.m_85084_() / size);
                    int b = lower == null ? 0 : lower.m_84985_(sx * lower.m_84982_() / size,
                        sy * lower.m_85084_() / size);
                    image.m_84988_(x, y, FusionOutfitPalette.over(a, b));
                }
            } catch (RuntimeException ex) {
                // On failure the image is closed here and rethrown to the outer catch, which logs
                // it and caches null.
                image.close();
                throw ex;
            }
            // On success the image goes to the DynamicTexture, and the location returned by
            // m_118490_ is what gets cached.
            return Minecraft.m_91087_().m_91097_().m_118490_("noea_alien_clothes_" + name, new DynamicTexture(image));
        } catch (IOException | RuntimeException ex) {
            LogUtils.getLogger().warn("Cannot load Alien clothing {}", name, ex);
            return null;
        }
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // Each non-null cached location is passed to m_118513_ before clearing, so the next
        // texture call rebuilds from reloaded resources.
        e.registerReloadListener((ResourceManagerReloadListener) manager -> {
            for (ResourceLocation texture : CACHE.values()) if (texture != null)
                Minecraft.m_91087_().m_91097_().m_118513_(texture);
            CACHE.clear();
        });
    }

    private AlienClothesTextures() {}
}
