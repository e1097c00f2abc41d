/*
 * Pure decision for whether an ally with the whis_custom blessing, matched ignoring case, dodges
 * an attack that has an attacker and deals positive damage. The caller passes a random roll, and a
 * clamped roll below 0.5 means a dodge.
 */
package com.dramenix.noeabosses;

public final class WhisCombatDodgePolicy {
    public static final double MASTERED_SIGN_CHANCE = 0.50D;

    public static boolean shouldDodge(
            String blessingId,
            boolean ally,
            boolean hasAttacker,
            float incomingDamage,
            double randomUnit) {
        if (!"whis_custom".equalsIgnoreCase(blessingId)
                || !ally
                || !hasAttacker
                || incomingDamage <= 0.0F) {
            return false;
        }
        // Non-finite rolls never dodge; others are clamped into [0, 1)
        double normalized = Double.isFinite(randomUnit)
                ? Math.max(0.0D, Math.min(Math.nextDown(1.0D), randomUnit))
                : 1.0D;
        // For example, a roll of 0.3 dodges, 0.7 does not, -2 clamps to 0 and dodges, and 1.7
        // clamps below 1 and does not.
        return normalized < MASTERED_SIGN_CHANCE;
    }

    private WhisCombatDodgePolicy() {}
}
