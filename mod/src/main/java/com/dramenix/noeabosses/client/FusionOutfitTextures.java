/*
 * Builds recolored outfit textures: it reads armor layers 1 and 2 from the dragonminez namespace,
 * merges the body, arm and leg regions, recolors them with the tint pair and registers the result
 * as a DynamicTexture. Results are kept by outfit and tints in an access-ordered map capped at 64
 * entries. Evicted textures move to RETIRED and are released at the start of the next render frame
 * rather than at once. A resource reload releases every cached and retired texture. Failed builds
 * are cached as null, so they are not retried until the next reload.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FusionOutfitPalette;
import com.dramenix.noeabosses.FusionOutfits;
import com.dramenix.noeabosses.V090Data;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Recolors the two DragonMineZ armor layers of an outfit into one cached DynamicTexture per tint pair. */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FusionOutfitTextures {
    private record Key(String outfit, int primary, int secondary) {
    }

    /**
     * Access order makes iteration start at the least recently used entry, which is the one
     * texture evicts.
     */
    private static final Map<Key, ResourceLocation> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    private static final List<ResourceLocation> RETIRED = new ArrayList<>();

    public static boolean active(V090Data state) {
        return FusionOutfits.owns(state.activeFusionType, state.fusionRecovery, state.fusionMobEntityType);
    }

    public static ResourceLocation texture(V090Data state) {
        int primary = state.fusionPrimaryTint;
        int secondary = state.fusionSecondaryTint;
        // Arm bands use the two tints in swapped roles.
        if ("arm_band".equals(state.activeFusionType)) {
            int swap = primary;
            primary = secondary;
            secondary = swap;
        }
        Key key = new Key(FusionOutfits.resolve(state.activeFusionMaster,
                state.activeFusionRecipe), primary, secondary);
        // containsKey rather than a null check, so a cached failure (null) counts as a hit and is
        // not rebuilt.
        if (CACHE.containsKey(key)) return CACHE.get(key);
        ResourceLocation result = create(key);
        // Evicts before inserting, so the map never exceeds 64 entries.
        if (CACHE.size() >= 64) {
            var oldest = CACHE.entrySet().iterator();
            ResourceLocation texture = oldest.next().getValue();
            oldest.remove();
            if (texture != null) RETIRED.add(texture);
        }
        CACHE.put(key, result);
        return result;
    }

    private static NativeImage read(String outfit, int layer) throws IOException {
        var resource = Minecraft.m_91087_().m_91098_()
                .m_213713_(ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "textures/armor/" + outfit + "_layer" + layer + ".png"));
        if (resource.isEmpty()) return null;
        try (var stream = resource.get().m_215507_()) { return NativeImage.m_85058_(stream); }
    }

    private static ResourceLocation create(Key key) {
        try (NativeImage upper = read(key.outfit, 1); NativeImage lower = read(key.outfit, 2)) {
            // A missing outfit falls back to "vegetto". If that is missing too, the result is
            // null, which ends the recursion.
            if (upper == null)
                return key.outfit.equals("vegetto") ? null : create(new Key("vegetto", key.primary, key.secondary));
            // Only square layers up to 2048 pixels wide are accepted; anything else yields null,
            // which is then cached.
            if (upper.m_84982_() != upper.m_85084_() || upper.m_84982_() > 2048
                    || lower != null && (lower.m_84982_() != lower.m_85084_() || lower.m_84982_() > 2048)) return null;
            // The larger layer width, capped at 512: 64 and 128 give 128, and a 1024 layer gives
            // 512.
            int size = Math.min(512, Math.max(upper.m_84982_(), lower == null ? 0 : lower.m_84982_()));
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
                // Maps each pixel to a 64-unit grid; pixels outside the body, arm and leg regions
                // stay 0.
                int u = x * 64 / size, v = y * 64 / size;
                boolean body = u >= 16 && u < 40 && v >= 16 && v < 32;
                boolean rightArm = u >= 40 && u < 56 && v >= 16 && v < 32;
                boolean leftArm = u >= 32 && u < 48 && v >= 48 && v < 64;
                boolean legs = u < 16 && v >= 16 && v < 32 || u >= 16 && u < 32 && v >= 48 && v < 64;
                if (body || rightArm || leftArm || legs)
                    pixels[y * size + x] = FusionOutfitPalette.over(sample(upper, x, y, size),
                            lower == null ? 0 : sample(lower, x, y, size));
            }
            float[] hues = FusionOutfitPalette.dominantHues(pixels);
            // Once registered, the image belongs to the DynamicTexture; close it only on failure.
            NativeImage output = new NativeImage(size, size, true);
            try {
                for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
                    int u = x * 64 / size, v = y * 64 / size;
                    // baseUv packs the source u in bits 8 and up and v in the low byte. The offset
                    // is scaled to pixels: at size 128, a source u of 20 for u 44 moves x by -48.
                    int source = FusionOutfits.baseUv(u, v);
                    int sx = x + ((source >>> 8) - u) * size / 64;
                    int sy = y + ((source & 0xff) - v) * size / 64;
                    // Colors are swapped on read in sample and swapped back on write, so the
                    // palette code sees one channel order throughout.
                    output.m_84988_(x, y, swap(FusionOutfitPalette.recolor(pixels[sy * size + sx],
                            hues, key.primary, key.secondary)));
                }
                DynamicTexture texture = new DynamicTexture(output);
                return Minecraft.m_91087_().m_91097_().m_118490_(
                        "noea_fusion_" + key.outfit + "_" + Integer.toHexString(key.primary)
                                + "_" + Integer.toHexString(key.secondary), texture);
            } catch (RuntimeException ex) {
                output.close();
                throw ex;
            }
        } catch (IOException | RuntimeException ex) {
            LogUtils.getLogger().warn("Unable to prepare fusion outfit {}", key.outfit, ex);
            return null;
        }
    }

    private static int sample(NativeImage image, int x, int y, int size) {
        return swap(image.m_84985_(x * image.m_84982_() / size, y * image.m_85084_() / size));
    }

    // Swaps the red and blue channels.
    private static int swap(int color) {
        // For example, 0xAA112233 becomes 0xAA332211: alpha and green stay, red and blue trade
        // places.
        return color & 0xff00ff00 | (color & 0xff) << 16 | color >>> 16 & 0xff;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent evt) {
        // On reload every cached texture is released and the map emptied, so textures are rebuilt
        // from the new resources.
        evt.registerReloadListener((ResourceManagerReloadListener) manager -> {
            for (ResourceLocation texture : CACHE.values())
                if (texture != null) Minecraft.m_91087_().m_91097_().m_118513_(texture);
            CACHE.clear();
            releaseRetired();
        });
    }

    private static void releaseRetired() {
        for (ResourceLocation texture : RETIRED)
            Minecraft.m_91087_().m_91097_().m_118513_(texture);
        RETIRED.clear();
    }

    @Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
    public static final class Frames {
        @SubscribeEvent
        public static void frame(TickEvent.RenderTickEvent evt) {
            // Retired textures wait until the next frame starts, after any draw that used them in
            // the previous frame.
            if (evt.phase == TickEvent.Phase.START) releaseRetired();
        }
    }

    private FusionOutfitTextures() {
    }
}
