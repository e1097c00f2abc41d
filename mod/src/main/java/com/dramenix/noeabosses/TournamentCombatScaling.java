/*
 * Maps a battle power and an optional universal scale to health, melee and ki. Health grows as the
 * 0.55 power of battlePower / 1000, and the other two are fixed fractions of it.
 */
package com.dramenix.noeabosses;

/**
 * Converts tournament battle power into NPC combat stats.
 */
public final class TournamentCombatScaling {
    private TournamentCombatScaling() {
    }

    public record Stats(double health, double melee, double ki) {
    }

    public static Stats forPower(double battlePower) {
        return forPower(battlePower, 1.0);
    }

    public static Stats forPower(double battlePower, double universalScale) {
        double safePower = clamp(battlePower, 1.0, 1.0e15);
        double safeUniversalScale = clamp(universalScale, 0.05, 20.0);
        // E.g. power 100000 gives 100 * 100^0.55, about 1259 health; melee is 4.1% and ki 3.7% of
        // that before the universal scale is applied.
        double health = clamp(100.0 * Math.pow(Math.max(1.0, safePower / 1000.0), 0.55),
                100.0, 2.5e8);
        return new Stats(
                clamp(health * safeUniversalScale, 25.0, 2.5e8),
                clamp(health * 0.041 * safeUniversalScale, 1.0, 2.5e8),
                clamp(health * 0.037 * safeUniversalScale, 0.9, 2.5e8));
    }

    private static double clamp(double value, double minimum, double maximum) {
        // NaN or infinity maps to the upper bound, not the lower one.
        if (!Double.isFinite(value))
            return maximum;
        return Math.max(minimum, Math.min(maximum, value));
    }
}
