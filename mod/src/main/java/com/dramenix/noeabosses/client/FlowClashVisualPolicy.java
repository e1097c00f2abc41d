/*
 * Turns a power level into a tier from 0 to 4, then into bounded per-frame particle counts for one
 * entity, scaled by entity size and raised when the clash is mutual. budget chains tier and
 * budgetForTier, and callers that already hold a tier can call budgetForTier directly. No state is
 * kept.
 */
package com.dramenix.noeabosses.client;

/**
 * Dependency-free visual budgets for Flow Clash. Gives every entity in an
 * encounter fixed, bounded particle counts.
 */
public final class FlowClashVisualPolicy {
    private FlowClashVisualPolicy() {
    }

    /** Budget for one entity for one rendered frame. */
    public record Budget(int tier,
                         int haloParticles,
                         int contactSparks,
                         int electricSparks,
                         int kiLightning,
                         int streaks,
                         int flashInterval) {
    }

    public static Budget budget(final double powerLevel,
                                final boolean mutual,
                                final double entityScale) {
        final int tier = tier(powerLevel);
        return budgetForTier(tier, mutual, entityScale);
    }

    public static Budget budgetForTier(final int tier, final boolean mutual, final double entityScale) {
        // tier can return 4, but this clamp caps it at 3, and a non-finite scale falls back to 1.
        // Example: tier 2, mutual, scale 1 gives halo ceil(10) = 10, sparks ceil(5) = 5, streaks 2
        // and flashInterval 4. Scale 0 still yields halo 3 and, if mutual, sparks 1.
        // electricSparks and kiLightning are always 0.
        final int safeTier = Math.max(0, Math.min(3, tier));
        final double scale = Double.isFinite(entityScale) ? Math.max(0D, Math.min(2D, entityScale)) : 1D;
        final int halo = bounded((int) Math.ceil((4 + safeTier * 2 + (mutual ? 2 : 0)) * scale), 3, 18);
        final int sparks = mutual ? bounded((int) Math.ceil((3 + safeTier) * scale), 1, 10) : 0;
        return new Budget(safeTier, halo, sparks, 0, 0, mutual ? 1 + (safeTier >= 2 ? 1 : 0) : 0,
                mutual && safeTier >= 3 ? 2 : mutual && safeTier >= 1 ? 4 : 0);
    }

    /** Maps a power level to a quality tier. */
    static int tier(final double powerLevel) {
        // The thresholds are half-open, so exactly 100,000 is tier 1. NaN, infinities and negative
        // values all count as tier 0.
        final double power = Double.isFinite(powerLevel) ? Math.max(0D, powerLevel) : 0D;
        if (power < 100_000D) return 0;
        if (power < 100_000_000D) return 1;
        if (power < 100_000_000_000D) return 2;
        if (power < 1_000_000_000_000D) return 3;
        return 4;
    }

    private static int bounded(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }
}
