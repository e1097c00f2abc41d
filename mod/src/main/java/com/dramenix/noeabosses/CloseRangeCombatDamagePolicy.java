/*
 * Turns an attacker's melee damage into a capped fraction of it for light hits.
 */
package com.dramenix.noeabosses;

/** Pure damage math for close-range strikes. */
final class CloseRangeCombatDamagePolicy {
    private CloseRangeCombatDamagePolicy() {}

    static double lightDamage(double attackerMeleeDamage, double lightHitRatio) {
        return scaledPunchDamage(attackerMeleeDamage, lightHitRatio);
    }

    /**
     * Non-finite or non-positive inputs give 0, and ratios above 1 are capped at 1; for example,
     * 10 damage at ratio 0.05 gives 0.5.
     */
    static double scaledPunchDamage(double attackerMeleeDamage, double ratio) {
        if (!Double.isFinite(attackerMeleeDamage) || attackerMeleeDamage <= 0.0
            || !Double.isFinite(ratio) || ratio <= 0.0) {
            return 0.0;
        }
        return attackerMeleeDamage * Math.min(1.0, ratio);
    }
}
