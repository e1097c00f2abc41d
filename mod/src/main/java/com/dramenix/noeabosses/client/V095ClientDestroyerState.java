/*
 * Holds the client's latest copy of the Destroyer state sent by the server and hands out request
 * sequence numbers. Each packet replaces the whole View at once through a volatile field, so a
 * reader on any thread sees one complete snapshot. Until the first packet arrives, readers get a
 * placeholder marked as not received.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DestroyerRank;
import com.dramenix.noeabosses.DestroyerStateS2CPacket;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

public final class V095ClientDestroyerState {
    public record View(int sourceEntityId, DestroyerRank rank, String poolId, int trainingPoints, int trialsMask,
            int destructionEnergy, int energyCap, int trainingCooldownSeconds, int appointedCount, int appointedLimit,
            int apprenticeCount, int apprenticeLimit, int registryRevision, boolean pvpHakai, boolean environmentalHakai,
            boolean hakaiActive, String message, boolean received) {
        /**
         * Placeholder used before any server data: received is false and the message asks the
         * player to wait.
         */
        static View waiting() {
            return new View(-1, DestroyerRank.NONE, "universe7", 0, 0, 0, 0, 0, 0, 1, 0, 4, 0,
                    false, false, false, "Waiting for the server...", false);
        }
    }

    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static volatile View current = View.waiting();

    public static void apply(DestroyerStateS2CPacket packet) {
        current = new View(packet.sourceEntityId(), packet.rank(), packet.poolId(), packet.trainingPoints(),
                packet.trialsMask(), packet.destructionEnergy(), packet.energyCap(), packet.trainingCooldownSeconds(),
                packet.appointedCount(), packet.appointedLimit(), packet.apprenticeCount(), packet.apprenticeLimit(),
                packet.registryRevision(), packet.pvpHakai(), packet.environmentalHakai(), packet.hakaiActive(),
                packet.message(), true);
        // The packet's openScreen flag decides whether this update also opens the Destroyer path
        // screen.
        if (packet.openScreen()) Minecraft.m_91087_().m_91152_(new DestroyerPathScreen());
    }

    public static View current() { return current; }

    public static long nextSequence() {
        long value = SEQUENCE.incrementAndGet();
        // Counting starts at 1, and if the counter overflows past Long.MAX_VALUE it restarts at 1,
        // so callers never get zero or a negative number.
        if (value <= 0L) {
            SEQUENCE.set(1L);
            return 1L;
        }
        return value;
    }

    private V095ClientDestroyerState() {}
}
