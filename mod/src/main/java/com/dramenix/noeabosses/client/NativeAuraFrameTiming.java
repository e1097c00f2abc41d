/*
 * A client render-tick START bumps a global frame counter and timestamp. begin(player) samples
 * that player's clock into a thread-local, and gapThreshold and fadeIncrement read it in place of
 * the native values until end() clears it. Callers wrap the native code between begin and end, and
 * outside that pair the native values pass through.
 */
package com.dramenix.noeabosses.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class NativeAuraFrameTiming {
    /**
     * Weak keys let a player's clock go once the player is no longer reachable.
     */
    private static final Map<Player, NativeAuraFadeClock> CLOCKS = new WeakHashMap<>();
    private static final ThreadLocal<NativeAuraFadeClock.Sample> CURRENT = new ThreadLocal<>();
    private static Object level;
    private static long frame;
    private static long nanos;

    private NativeAuraFrameTiming() { }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void frame(final TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Object currentLevel = Minecraft.m_91087_().f_91073_;
        // All clocks are dropped whenever the level object changes, so no fade carries across
        // worlds.
        if (level != currentLevel) { CLOCKS.clear(); level = currentLevel; }
        CURRENT.remove(); frame++; nanos = System.nanoTime();
    }

    public static void begin(final Player player) {
        CURRENT.set(CLOCKS.computeIfAbsent(player, ignored -> new NativeAuraFadeClock()).sample(frame, nanos));
    }

    public static long gapThreshold(final long nativeTicks) {
        var sample = CURRENT.get();
        // A continuous sample returns Long.MAX_VALUE so no gap is ever detected; without a sample,
        // or after a gap, the native threshold stands.
        return sample != null && sample.continuous() ? Long.MAX_VALUE : nativeTicks;
    }

    public static float fadeIncrement(final float nativeIncrement) {
        var sample = CURRENT.get();
        return sample == null ? nativeIncrement : sample.increment();
    }

    public static void end() { CURRENT.remove(); }
}
