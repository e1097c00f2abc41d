/*
 * Gives the battle power needed to destroy a celestial body by kind and tier, and checks it
 * against a heavy attack estimated from the player's battle power. Each kind has its own table
 * whose first entry belongs to a kind-specific starting tier. Tiers outside a table clamp to its
 * nearest end.
 */
package com.dramenix.noeabosses;

/**
 * Battle power required to destroy each kind of celestial body, by tier.
 * Unknown body kinds fall back to the weakest moon value.
 */
public final class CelestialDestructionBalance {
    private CelestialDestructionBalance() {
    }

    private static final double[] MOON_POWER = {
            600_000_000D,
            850_000_000D,
            1_200_000_000D,
            1_700_000_000D
    };

    private static final double[] TERRESTRIAL_POWER = {
            50_000_000_000_000D,
            80_000_000_000_000D,
            130_000_000_000_000D,
            200_000_000_000_000D,
            300_000_000_000_000D
    };

    private static final double[] RINGED_POWER = {
            400_000_000_000_000D,
            500_000_000_000_000D,
            620_000_000_000_000D,
            760_000_000_000_000D,
            900_000_000_000_000D
    };

    private static final double[] GAS_GIANT_POWER = {
            1_100_000_000_000_000D,
            1_500_000_000_000_000D,
            1_900_000_000_000_000D,
            2_400_000_000_000_000D
    };

    private static final double[] STAR_POWER = {
            3_000_000_000_000_000D,
            5_000_000_000_000_000D,
            9_000_000_000_000_000D,
            18_000_000_000_000_000D
    };

    /**
     * Kind codes are 0 terrestrial (tiers from 2), 1 moon (from 1), 2 gas giant (from 5), 3 ringed
     * (from 4) and 4 star (from 9); for example, kind 3 at tier 6 reads index 2, which is 620
     * trillion.
     */
    public static double requiredPower(int bodyKind, int tier) {
        return switch (bodyKind) {
            case 0 -> tierValue(TERRESTRIAL_POWER, tier, 2);
            case 1 -> tierValue(MOON_POWER, tier, 1);
            case 2 -> tierValue(GAS_GIANT_POWER, tier, 5);
            case 3 -> tierValue(RINGED_POWER, tier, 4);
            case 4 -> tierValue(STAR_POWER, tier, 9);
            default -> MOON_POWER[0];
        };
    }

    /** Ratio of an estimated heavy attack's damage to the player's battle power. */
    public static final double HEAVY_ATTACK_ESTIMATE_MULTIPLIER = 108_000D;

    public static double estimatedHeavyAttack(double playerBattlePower) {
        // NaN, infinite, zero or negative power estimates 0, which is below every tabled
        // requirement, so the destroy check then fails.
        return Double.isFinite(playerBattlePower) && playerBattlePower > 0D
                ? playerBattlePower * HEAVY_ATTACK_ESTIMATE_MULTIPLIER
                : 0D;
    }

    public static boolean canDestroyWithEstimatedHeavyAttack(double playerBattlePower, double requiredPower) {
        return estimatedHeavyAttack(playerBattlePower) >= requiredPower;
    }

    private static double tierValue(double[] values, int tier, int firstTier) {
        // Terrestrial tier 1 gives 1 - 2 = -1, clamped to index 0; star tier 20 gives 11, clamped
        // to the last index 3.
        int index = Math.max(0, Math.min(values.length - 1, tier - firstTier));
        return values[index];
    }
}
