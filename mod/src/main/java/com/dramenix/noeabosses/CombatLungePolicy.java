/*
 * Lunge tuning: travel distance per mode read from config with matching fallbacks, that distance
 * spread over TICKS ticks as speed, and which ground or flight state counts as combat mode.
 */
package com.dramenix.noeabosses;

public final class CombatLungePolicy {
    public static final double TARGET_RANGE = 96.0, AIR_DISTANCE = 7.0, GROUND_DISTANCE = 2.5;
    public static final int TICKS = 7, RECOVERY = 3;

    public static double distance(boolean ground) {
        return ground ? CombatExchangeConfig.value(CombatExchangeConfig.GROUND_DISTANCE, GROUND_DISTANCE)
                : CombatExchangeConfig.value(CombatExchangeConfig.AIR_DISTANCE, AIR_DISTANCE);
    }

    public static double speed(boolean ground) {
        // E.g. air 7.0 blocks over 7 ticks gives 1.0 per tick.
        return distance(ground) / TICKS;
    }

    public static boolean combatMode(boolean ground, boolean flying, int flightMode) {
        // && binds tighter than ||: grounded, or flying with flightMode 1.
        return ground || flying && flightMode == 1;
    }

    private CombatLungePolicy() {
    }
}
