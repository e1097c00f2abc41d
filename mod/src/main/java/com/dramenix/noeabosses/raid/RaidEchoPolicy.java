/*
 * Holds the echo constants and computes an echo's health and its capped share of damage.
 */
package com.dramenix.noeabosses.raid;

public final class RaidEchoPolicy {
    public static final int COUNT = 5, TELL = 16, RECOVERY = 32;
    /**
     * Never returns less than 1.
     */
    public static double health(double soloBossHealth, double strength) { return Math.max(1, soloBossHealth * strength); }
    /**
     * Example: 0.05 × 1 × 1 is capped at 0.03, and guard makes it 0.018; any non-finite input
     * returns 0.
     */
    public static double damageFraction(double bossFraction, double strength, double multiplier, boolean guard) { if (!Double.isFinite(bossFraction) || !Double.isFinite(strength) || !Double.isFinite(multiplier)) return 0; return Math.max(0, Math.min(.03, bossFraction*strength*multiplier)) * (guard ? .6 : 1); }
    private RaidEchoPolicy() {}
}
