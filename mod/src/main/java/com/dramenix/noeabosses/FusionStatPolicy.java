package com.dramenix.noeabosses;

import java.util.Arrays;

/** Saturating shared-stat and battle-power policy for fusions. */
public final class FusionStatPolicy {
    public static final int MAX_STAT = 2_000_000_000;
    public static final long MAX_BATTLE_POWER = 1_000_000_000_000_000_000L;

    private FusionStatPolicy() {
    }

    /** Sums the stats and multiplies the sum by five, saturating at MAX_STAT. */
    public static int fiveWayStat(int... stats) {
        return saturatingScaledSum(5, stats);
    }

    /** Sums (clamped at MAX_STAT), then multiplies once (clamped at MAX_STAT). */
    public static int saturatingScaledSum(int multiplier, int... stats) {
        long total = 0L;
        if (stats != null) {
            for (int stat : stats) total = Math.min(MAX_STAT, total + Math.max(0, stat));
        }
        return (int) Math.min(MAX_STAT, total * Math.max(0, multiplier));
    }

    /** Sums the clamped powers and multiplies by five, saturating at MAX_BATTLE_POWER. */
    public static long fiveWayBattlePower(long... powers) {
        long total = 0L;
        if (powers != null) {
            for (long raw : powers) {
                long power = Math.max(0L, Math.min(MAX_BATTLE_POWER, raw));
                if (total > MAX_BATTLE_POWER - power) return MAX_BATTLE_POWER;
                total += power;
            }
        }
        // Any total above a fifth of the maximum would exceed it once multiplied by five.
        return total > MAX_BATTLE_POWER / 5L ? MAX_BATTLE_POWER : total * 5L;
    }

    /** Interpolates between the method's minimum and maximum by the ratio of the lower to the higher total. */
    public static double twoWayMultiplier(FusionMethod method, long firstTotal, long secondTotal) {
        double high = Math.max(1.0D, Math.max(0L, Math.max(firstTotal, secondTotal)));
        double low = Math.max(0L, Math.min(firstTotal, secondTotal));
        double ratio = Math.max(0.0D, Math.min(1.0D, low / high));
        double min = method == FusionMethod.POTARA ? 1.75D : 1.25D;
        double max = method == FusionMethod.POTARA ? 2.5D : 2.0D;
        return min + ratio * (max - min);
    }

    /** Derives a stat from battle power as its cube root times 100, clamped to 1..MAX_STAT. */
    public static int virtualStatFromBattlePower(long battlePower) {
        double safe = Math.max(1.0D, Math.min(MAX_BATTLE_POWER, battlePower));
        long displayed = Math.round(Math.cbrt(safe) * 100.0D);
        return (int) Math.max(1L, Math.min(MAX_STAT, displayed));
    }

    public static int clampResource(long value, int max) {
        return (int) Math.max(0L, Math.min(Math.max(0, max), value));
    }

    public static int[] fiveWayStats(int[]... arrays) {
        int length = arrays == null ? 0
                : Arrays.stream(arrays).filter(java.util.Objects::nonNull)
                        .mapToInt(array -> array.length).max().orElse(0);
        int[] result = new int[length];
        for (int index = 0; index < length; index++) {
            int[] values = new int[arrays.length];
            for (int stat = 0; stat < arrays.length; stat++) {
                values[stat] = arrays[stat] != null && index < arrays[stat].length
                        ? arrays[stat][index] : 0;
            }
            result[index] = fiveWayStat(values);
        }
        return result;
    }
}
