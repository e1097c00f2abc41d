/*
 * Rate-limits client action requests per player. Each request must carry a sequence number higher
 * than the last accepted one, and a 20-tick window admits at most limit requests. All state lives
 * in a static map keyed by player UUID until reset or clear drops it.
 */
package com.dramenix.noeabosses;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class V090RequestGate {
    private static final Map<UUID, Window> WINDOWS = new HashMap<>();

    private V090RequestGate() {
    }

    public static boolean accept(UUID playerId, int sequence, long nowTick, int limit) {
        if (playerId == null || sequence < 0) {
            return false;
        }
        Window window = WINDOWS.computeIfAbsent(playerId, ignored -> new Window());
        // Rejects replays and duplicates. A request refused later for the rate limit does not
        // advance lastSequence, so the same sequence can be accepted once the window reopens.
        if (sequence <= window.lastSequence) {
            return false;
        }
        // Starts a new window after 20 ticks, or if the clock went backwards. For example, with a
        // start at tick 100 and a limit of 8, ticks 100 to 119 accept up to 8 requests, and tick
        // 120 resets the count.
        if (nowTick - window.startedAt >= 20L || nowTick < window.startedAt) {
            window.startedAt = nowTick;
            window.accepted = 0;
        }
        // A limit of zero or less is treated as 1, so at least one request per window gets
        // through.
        if (window.accepted >= Math.max(1, limit)) {
            return false;
        }
        window.lastSequence = sequence;
        window.accepted++;
        return true;
    }

    public static void reset(UUID playerId) {
        if (playerId != null) {
            WINDOWS.remove(playerId);
        }
    }

    public static void clear() {
        WINDOWS.clear();
    }

    private static final class Window {
        /**
         * Starts at -1 so that sequence 0 is accepted as the first request.
         */
        private int lastSequence = -1;
        private long startedAt;
        private int accepted;
    }
}
