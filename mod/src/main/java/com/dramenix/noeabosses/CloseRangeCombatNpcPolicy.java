/*
 * Turns configured base chances and difficulty scaling into clamped NPC probabilities, and decides
 * whether a given roll answers at a given response opportunity.
 */
package com.dramenix.noeabosses;

/**
 * Deterministic NPC chance calculations.
 */
final class CloseRangeCombatNpcPolicy {
    private CloseRangeCombatNpcPolicy() {}

    /**
     * Difficulty 0 or a non-positive base gives 0. Otherwise each step above 1 multiplies the
     * base; for example, base 0.01, scaling 0.5 and difficulty 3 give 0.01 × 2 = 0.02.
     */
    static double scaledInitiationChance(double baseChance, double difficultyScaling, int difficultyId) {
        if (difficultyId <= 0 || baseChance <= 0.0D) {
            return 0.0D;
        }
        double stepsAboveEasy = Math.max(0, difficultyId - 1);
        return clampChance(baseChance * (1.0D + stepsAboveEasy * Math.max(0.0D, difficultyScaling)));
    }

    /**
     * Scaling here is additive and has no difficulty-0 cutoff. For example, base 0.40, scaling
     * 0.15 and difficulty 3 give 0.70.
     */
    static double scaledResponseChance(double baseChance, double difficultyScaling, int difficultyId) {
        double stepsAboveEasy = Math.max(0, difficultyId - 1);
        return clampChance(baseChance + stepsAboveEasy * Math.max(0.0D, difficultyScaling));
    }

    static boolean acceptsResponse(double roll, double chance, int opportunity, boolean guaranteeFinalResponse) {
        double bounded = clampChance(chance);
        if (bounded <= 0.0D) {
            return false;
        }
        // A zero chance never accepts, even with the guarantee on. Otherwise the third or later
        // opportunity always accepts when the guarantee is set.
        return roll < bounded || guaranteeFinalResponse && opportunity >= 3;
    }

    /** Locked to: approach, after hit one, and after the second response-window hit. */
    static int responseOpportunity(
        CloseRangeCombatState state,
        int responseRequired,
        long stateStartedGameTime,
        long gameTime
    ) {
        if (state == CloseRangeCombatState.APPROACH) {
            return gameTime >= stateStartedGameTime + 2L ? 1 : 0;
        }
        if (state == CloseRangeCombatState.RESPONSE_WINDOW) {
            // responseRequired 0 maps to 1, 1 maps to 2, and 2 or more maps to 3.
            return Math.min(3, Math.max(1, responseRequired + 1));
        }
        return 0;
    }

    private static double clampChance(double chance) {
        return Math.max(0.0D, Math.min(1.0D, chance));
    }
}
