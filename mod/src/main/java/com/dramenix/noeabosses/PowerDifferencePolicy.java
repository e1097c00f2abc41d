/*
 * Turns two power values into a success chance, a roll test and an overwhelming flag.
 */
package com.dramenix.noeabosses;

/** Pure roll-chance policy: 15% less per doubling of the opponent's advantage, never below half. */
public final class PowerDifferencePolicy {
    public static final double OVERWHELMING_ADVANTAGE = 10.0;

    public static double successChance(double user, double opponent) {
        user = sane(user);
        opponent = sane(opponent);
        if (opponent <= user) return 1;
        double ratio = opponent / user;
        // If the opponent is four times stronger, the chance is 1 - 0.15*2 = 0.7. The 0.5 floor is
        // reached near a ratio of 10.1.
        return Math.max(.5, 1 - .15 * (Math.log(ratio) / Math.log(2)));
    }

    public static boolean succeeds(double user, double opponent, double roll) {
        // Rolls are clamped just below 1. NaN or infinite rolls count as 1, which always fails
        // because no chance exceeds 1.
        roll = Double.isFinite(roll) ? Math.max(0, Math.min(Math.nextDown(1), roll)) : 1;
        return roll < successChance(user, opponent);
    }

    public static boolean isOverwhelming(double user, double opponent) {
        user = sane(user); opponent = sane(opponent);
        return user / opponent >= OVERWHELMING_ADVANTAGE;
    }

    /**
     * Non-finite values become 1 and anything smaller is raised to 1, so neither division can hit
     * zero.
     */
    private static double sane(double value) { return Double.isFinite(value) ? Math.max(1, value) : 1; }
    private PowerDifferencePolicy() {}
}
