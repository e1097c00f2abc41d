package com.dramenix.noeabosses;

/** Health budget used for combat training rewards. */
public final class CombatTrainingReward {
    private CombatTrainingReward() {}

    /** The largest health budget a target provides. */
    private static final double MAX_HEALTH_BUDGET = 2048.0;

    /**
     * Translate a target's health into a training health budget, capped at
     * {@link #MAX_HEALTH_BUDGET}. Non-finite or non-positive health yields zero.
     */
    public static float healthBudget(double maxHealth) {
        if (!Double.isFinite(maxHealth) || maxHealth <= 0.0) return 0.0F;
        // Weak targets count in full; above 64 health the budget grows with the square root.
        return (float) Math.min(MAX_HEALTH_BUDGET,
                Math.min(maxHealth, 8.0 * Math.sqrt(maxHealth)));
    }
}
