/*
 * Maps a resistance kind and AI tier to the breakout pressure needed and the ticks between
 * attempts, and only DRAGON_BALL depends on the tier.
 */
package com.dramenix.noeabosses;

/** Breakout pressure requirements and intervals by resistance type. */
final class GrabBreakoutPolicy {
    enum Resistance { PASSIVE, HOSTILE, DRAGON_BALL }

    private GrabBreakoutPolicy() {
    }

    static int requiredPressure(Resistance resistance, int aiTier) {
        return resistance == Resistance.DRAGON_BALL && aiTier >= 4 ? 6 : 8;
    }

    static int intervalTicks(Resistance resistance, int aiTier) {
        return switch (resistance) {
            case PASSIVE -> Integer.MAX_VALUE;
            case HOSTILE -> 10;
            // Tier 0 gives 7 ticks and tier 3 gives 4, tier 5 and above bottom out at 2, and
            // negative tiers count as 0.
            case DRAGON_BALL -> Math.max(2, 7 - Math.max(0, aiTier));
        };
    }
}
