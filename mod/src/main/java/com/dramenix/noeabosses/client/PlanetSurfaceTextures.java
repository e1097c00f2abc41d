/*
 * Builds 256x128 surface colour maps off the main thread and hands out texture locations,
 * returning the caller's fallback until a map is ready. texture() looks up a cache keyed by body
 * id, seed, palette and moon flag, and starts at most two jobs at a time on one daemon worker. The
 * client tick advances a clock and uploads at most one finished map per tick. A failed job keeps
 * its key from being retried, and the least recently accessed texture is evicted once 96 are held.
 * clear() bumps a generation counter so that running jobs abort, then frees every texture; it runs
 * whenever the client has no level.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.PlanetSurfaceStyle;
import com.dramenix.noeabosses.PlanetTerrainShape;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bounded async cache of 256x128 planet surface colour maps. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class PlanetSurfaceTextures {
    private record Key(long id, long seed, int palette, boolean moon) {}

    private static final int WIDTH = 256;
    private static final int HEIGHT = 128;
    private static final int LIMIT = 96;
    /**
     * Clock value at each cached key's last access, used to avoid evicting a map that is still
     * being shown.
     */
    private static final Map<Key, Integer> USED = new HashMap<>();
    private static final Set<Key> FAILED = new HashSet<>();
    private static int clock;
    /**
     * Read by the worker on every row, so a clear on the main thread stops generation that is in
     * progress.
     */
    private static volatile int generation;
    /**
     * Access-ordered, so the first key in iteration is the least recently fetched entry.
     */
    private static final Map<Key, ResourceLocation> CACHE = new LinkedHashMap<>(128, 0.75F, true);
    private static final Map<Key, CompletableFuture<int[]>> PENDING = new LinkedHashMap<>();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Noea planet maps");
        thread.setDaemon(true);
        return thread;
    });

    public static ResourceLocation texture(long id, long seed, int palette, ResourceLocation fallback) {
        return texture(id, seed, palette, false, fallback);
    }

    public static ResourceLocation texture(long id, long seed, int palette, boolean moon,
            ResourceLocation fallback) {
        Key key = new Key(id, seed, palette, moon);
        ResourceLocation generated = CACHE.get(key);
        if (generated != null) {
            USED.put(key, clock);
            return generated;
        }
        if (FAILED.contains(key)) return fallback;
        // When the cache is full and its eldest entry was used within the last 200 ticks, no job
        // is started, so the eldest entry is not evicted. Example: clock 1000 with the eldest used
        // at 850 gives 150 < 200, so the fallback is returned. This check is skipped when the
        // fallback is null.
        if (fallback != null && CACHE.size() >= LIMIT && clock - USED.getOrDefault(
                CACHE.keySet().iterator().next(), 0) < 200) return fallback;
        if (PENDING.size() < 2 && !PENDING.containsKey(key)) {
            int epoch = generation;
            PENDING.put(key, CompletableFuture.supplyAsync(() -> pixels(key, epoch), WORKER));
        }
        return fallback;
    }

    private static int[] pixels(Key key, int epoch) {
        int[] pixels = new int[WIDTH * HEIGHT];
        int width = PlanetTerrainShape.width(key.moon());
        for (int y = 0; y < HEIGHT; y++) {
            // The epoch is checked once per row. Throwing makes the future complete exceptionally.
            if (epoch != generation) throw new CancellationException();
            for (int x = 0; x < WIDTH; x++) {
                // Maps the pixel centre into block coordinates centred on 0, with both axes
                // spanning the full terrain width. Example with width 512: x 0 gives 1 - 256 =
                // -255, and y 0 gives 2 - 256 = -254.
                int px = (int) ((x + 0.5D) * width / WIDTH - width * 0.5D);
                int pz = (int) ((y + 0.5D) * width / HEIGHT - width * 0.5D);
                int rgb = PlanetSurfaceStyle.orbitColor(key.id(), key.seed(), key.palette(), key.moon(), px, pz);
                // Swaps the red and blue bytes and forces full alpha, giving the ABGR order that
                // NativeImage pixels use.
                pixels[y * WIDTH + x] = 0xff000000 | (rgb & 0xff) << 16 | (rgb & 0xff00)
                    | (rgb >> 16 & 0xff);
            }
        }
        return pixels;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            clear();
            return;
        }
        // While paused the clock stops, so textures do not age.
        if (minecraft.m_91104_()) return;
        clock++;
        for (Iterator<Map.Entry<Key, CompletableFuture<int[]>>> it = PENDING.entrySet().iterator();
                it.hasNext();) {
            Map.Entry<Key, CompletableFuture<int[]>> entry = it.next();
            if (!entry.getValue().isDone()) continue;
            it.remove();
            // A failed key stays in FAILED until clear, so texture() returns the fallback for it
            // without retrying.
            if (entry.getValue().isCompletedExceptionally()) {
                FAILED.add(entry.getKey());
                continue;
            }
            // Evicts before inserting, keeping the cache at LIMIT. The evicted texture is released
            // from the texture manager and from CelestialRenderType.
            if (CACHE.size() >= LIMIT) {
                var oldest = CACHE.entrySet().iterator();
                var eldest = oldest.next();
                USED.remove(eldest.getKey());
                ResourceLocation old = eldest.getValue();
                minecraft.m_91097_().m_118513_(old);
                CelestialRenderType.forget(old);
                oldest.remove();
            }
            int[] pixels = entry.getValue().join();
            NativeImage image = new NativeImage(WIDTH, HEIGHT, false);
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) image.m_84988_(x, y, pixels[y * WIDTH + x]);
            }
            DynamicTexture texture = new DynamicTexture(image);
            texture.m_117960_(true, false);
            Key key = entry.getKey();
            ResourceLocation id = minecraft.m_91097_()
                .m_118490_("noea_surface_" + Long.toUnsignedString(key.id())
                    + "_" + key.palette() + (key.moon() ? "_moon" : ""), texture);
            CACHE.put(key, id);
            USED.put(key, clock);
            break; // bounded main-thread upload budget
        }
    }

    public static void clear() {
        // Skips the generation bump when there is nothing to drop, since this runs on every tick
        // without a level.
        if (CACHE.isEmpty() && PENDING.isEmpty() && FAILED.isEmpty()) return;
        // Any job still running sees the new generation at its next row and throws.
        generation++;
        clock = 0;
        USED.clear();
        FAILED.clear();
        for (CompletableFuture<int[]> pending : PENDING.values()) {
            pending.cancel(false);
        }
        PENDING.clear();
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        for (ResourceLocation id : CACHE.values()) {
            manager.m_118513_(id);
            CelestialRenderType.forget(id);
        }
        CACHE.clear();
    }

    private PlanetSurfaceTextures() {}
}
