/*
 * Spends and measures training points against the fractional balance held by Resources.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.character.Resources;

/** Training point spending checks and observed-gain measurement. */
public final class TrainingPointTransactions {
    /** Checks and spends exact training points, never allowing debt. */
    public static boolean trySpend(Resources resources, int price) {
        // Null resources and negative prices are refused, so a spend can never add points.
        if (resources == null || price < 0) return false;
        double available = resources.getTrainingPointsExact();
        // Spending 10 from 10.5 leaves 0.5; a non-finite balance or one below the price is left
        // unchanged.
        if (!Double.isFinite(available) || available < price) return false;
        resources.setTrainingPointsExact(available - price);
        return true;
    }

    /** Rounded gain between two balances; zero when either is not finite or nothing was gained. */
    public static long observedGain(double before, double after) {
        if (!Double.isFinite(before) || !Double.isFinite(after) || after <= before) return 0L;
        // Rounds to whole points: a gain of 0.4 reports 0, and 0.6 reports 1.
        return Math.max(0L, Math.round(after - before));
    }

    public static int observedGainInt(double before, double after) {
        // Gains above Integer.MAX_VALUE are clamped rather than wrapped.
        return (int) Math.min(Integer.MAX_VALUE, observedGain(before, after));
    }

    private TrainingPointTransactions() {}
}
