/*
 * Limits requests per player UUID using fixed one-second windows held in a shared concurrent map.
 * allow starts or advances a window atomically through compute, reset drops one player's window,
 * and clear drops all of them.
 */
package com.dramenix.noeabosses;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Per-player request limiter using one-second fixed windows. */
public final class V095RequestGate {
    private static final Map<UUID, Window> WINDOWS = new ConcurrentHashMap<>();

    public static boolean allow(UUID playerId, long nowMillis, int limit) {
        // A null id or a limit below 1 is refused without recording anything.
        if (playerId == null || limit < 1) return false;
        Window next = WINDOWS.compute(playerId, (ignored, current) -> {
            // A new window starts when none exists, when the clock went backwards, or after 1000
            // ms; with a start at 5000, a call at 5999 counts in it and one at 6000 starts fresh.
            if (current == null || nowMillis < current.startedAt || nowMillis - current.startedAt >= 1000) {
                return new Window(nowMillis, 1);
            }
            return new Window(current.startedAt, current.count + 1);
        });
        // Calls over the limit are still counted, so with limit 3 the fourth call in a window
        // returns false.
        return next.count <= limit;
    }

    public static boolean allow(UUID playerId) {
        return allow(playerId, System.currentTimeMillis(),
                V095ServerPolicySnapshot.current().requestsPerSecond());
    }

    public static void reset(UUID playerId) {
        if (playerId != null) WINDOWS.remove(playerId);
    }

    static void clear() {
        WINDOWS.clear();
    }

    private record Window(long startedAt, int count) {}

    private V095RequestGate() {}
}
