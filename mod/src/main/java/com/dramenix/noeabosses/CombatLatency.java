/*
 * Measures each combat-enabled player's round trip every 20 ticks by sending a System.nanoTime
 * nonce through UniverseCombatNetwork.probe and timing the echo in reply. millis serves the latest
 * measurement, or the player's f_8943_ value until one exists. Samples sit in a concurrent map
 * keyed by player UUID with volatile fields, so tick and reply may touch a sample from different
 * threads; they are dropped when combat is disabled, on logout and on server stop.
 */
package com.dramenix.noeabosses;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class CombatLatency {
    private static final Map<UUID, Sample> SAMPLES = new ConcurrentHashMap<>();

    private static final class Sample {
        /**
         * sent holds the outstanding nonce and is 0 when none is pending; millis is -1 until the
         * first accepted reply.
         */
        volatile long sent;
        volatile int millis = -1;
    }

    public static int millis(ServerPlayer player) {
        Sample sample = SAMPLES.get(player.m_20148_());
        return sample != null && sample.millis >= 0 ? sample.millis : player.f_8943_;
    }

    static void reply(ServerPlayer player, long nonce) {
        Sample sample = SAMPLES.get(player.m_20148_());
        // Only the latest nonce matches, and clearing sent after a match makes a repeated echo
        // fail, so stale and duplicate replies are ignored.
        if (sample == null || nonce != sample.sent || nonce == 0L) return;
        long elapsed = System.nanoTime() - nonce;
        sample.sent = 0L;
        // A negative or over-2-second interval leaves the previous measurement in place; e.g.
        // 45,000,000 ns elapsed stores 45 ms.
        if (elapsed >= 0L && elapsed <= 2_000_000_000L) sample.millis = (int) (elapsed / 1_000_000L);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs at END phase on the server side only, and only when f_19797_ is a multiple of 20.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        if (!ExperimentalFeatures.combat(player)) {
            SAMPLES.remove(player.m_20148_());
            return;
        }
        Sample sample = SAMPLES.computeIfAbsent(player.m_20148_(), ignored -> new Sample());
        // A new probe overwrites any unanswered nonce, so a reply older than one cycle is
        // discarded.
        sample.sent = System.nanoTime();
        UniverseCombatNetwork.probe(player, sample.sent);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SAMPLES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        SAMPLES.clear();
    }

    private CombatLatency() {
    }
}
