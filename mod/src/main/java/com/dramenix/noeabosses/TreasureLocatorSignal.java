/*
 * Holds the shared locator timing of 6000 ticks, which is five minutes at 20 ticks per second,
 * plus two key strings.
 */
package com.dramenix.noeabosses;

/** Shared constants and timing for the treasure locator signal. */
public final class TreasureLocatorSignal {
    public static final int DURATION_TICKS = 300 * 20;
    public static final String REVEAL_UNTIL = "NoeaTreasureRevealUntil";
    public static final String ACTIVATED_BY = "TreasureActivatedBy";

    /**
     * For example, deadline 7000 and now 1000 give 6000, while any passed deadline gives 0.
     */
    public static int remaining(long deadline, long now) {
        return deadline <= now ? 0 : (int) Math.min(DURATION_TICKS, deadline - now);
    }

    private TreasureLocatorSignal() {
    }
}
