/*
 * Pure numeric helpers for saga stat recovery: an exact legacy comparison, a range check for
 * restored stats and a health-fraction rescale.
 */
package com.dramenix.noeabosses;

/** Exact-match and validation helpers for saga stat recovery. */
public final class SagaStatRecoveryPolicy {
    public static boolean matchesLegacy(double hp, double melee, double ki,
                                        double oldHp, double oldMelee, double oldKi) {
        return same(hp, oldHp) && same(melee, oldMelee) && same(ki, oldKi);
    }

    private static boolean same(double actual, double expected) {
        // Double.compare requires exact equality with no tolerance, and 0.0 differs from -0.0. The
        // finite checks keep NaN from ever matching.
        return Double.isFinite(actual) && Double.isFinite(expected)
                && Double.compare(actual, expected) == 0;
    }

    public static boolean valid(double hp, double melee, double ki) {
        return Double.isFinite(hp) && hp > 0.0 && Double.isFinite(melee) && melee >= 0.0
                && Double.isFinite(ki) && ki >= 0.0;
    }

    /** Preserve the health fraction instead of topping up or reducing a fighter's condition. */
    public static float restoredHealth(float hp, float oldMax, float newMax) {
        // Any non-finite input or a non-positive maximum gives 0. Otherwise 50 of 100 rescaled to
        // a new maximum of 300 gives 150, clamped to 0..newMax.
        if (!Float.isFinite(hp) || !Float.isFinite(oldMax) || oldMax <= 0f
                || !Float.isFinite(newMax) || newMax <= 0f) {
            return 0f;
        }
        return Math.max(0f, Math.min(newMax, (hp / oldMax) * newMax));
    }

    private SagaStatRecoveryPolicy() {
    }
}
