/*
 * Scales base gameplay values by multipliers from the current server policy snapshot and clamps
 * most products to a fixed range. Each method reads the snapshot on every call, so a policy
 * refresh takes effect on the next call without any cached state here.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

public final class V095GameplayTuning {
    /**
     * The result lies in [1, 1e18]; for example, base 500 with multiplier 2.0 gives 1000, and base
     * 0 gives 1.
     */
    public static double requiredPlanetPower(double base) {
        return boundedProduct(base,
                V095ServerPolicySnapshot.current().planetRequiredPowerMultiplier(),
                1.0D, 1.0E18D);
    }

    public static double deepSpaceEnemyPower(double base) {
        return boundedProduct(base,
                V095ServerPolicySnapshot.current().deepSpaceEnemyPowerMultiplier(),
                1.0D, 2.0E9D);
    }

    /**
     * The lower bound is 0, so a zero multiplier yields no damage. The clamped double is then
     * narrowed to float.
     */
    public static float environmentDamage(double base) {
        return (float) boundedProduct(base,
                V095ServerPolicySnapshot.current().deepSpaceEnvironmentDamageMultiplier(),
                0.0D, 1.0E6D);
    }

    /**
     * Moon bodies use the moon multiplier, and every other body kind uses the planet multiplier;
     * the value is returned unclamped.
     */
    public static double rewardMultiplier(int bodyKind) {
        var policy = V095ServerPolicySnapshot.current();
        return bodyKind == DeepSpacePlanetEntity.MOON ? policy.moonRewardMultiplier()
                : policy.planetRewardMultiplier();
    }

    /**
     * For example, selected scale 0.01 with multiplier 2.0 gives 0.02, which clamps up to 0.05.
     */
    public static double tournamentNpcScale(double selectedScale) {
        return boundedProduct(selectedScale,
                V095ServerPolicySnapshot.current().tournamentNpcPowerMultiplier(),
                0.05D, 20.0D);
    }

    /**
     * A NaN or infinite input returns the maximum. A finite product that overflows to infinity
     * also ends at the maximum through Math.min.
     */
    static double boundedProduct(double value, double multiplier, double minimum,
                                 double maximum) {
        if (!Double.isFinite(value) || !Double.isFinite(multiplier)) return maximum;
        return Math.max(minimum, Math.min(maximum, value * multiplier));
    }

    private V095GameplayTuning() {}
}
