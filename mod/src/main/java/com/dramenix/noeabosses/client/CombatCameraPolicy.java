/*
 * Computes a camera weight that holds at one while a combat cue is young and then eases smoothly
 * to zero.
 */
package com.dramenix.noeabosses.client;

public final class CombatCameraPolicy {
    public static final int HOLD_TICKS = 20;

    public static final int CATCHUP_TICKS = 6;

    /** Holds at one for {@code hold} ticks, then eases to zero over {@code catchup} ticks (smoothstep). */
    public static double weight(double age) {
        return weight(age, HOLD_TICKS, CATCHUP_TICKS);
    }

    /**
     * Example with the defaults: age 23 gives t = 0.5 and weight 0.5. Age 20 or less gives 1, and
     * age 26 or more gives 0. A catchup below 1 is treated as 1, which keeps the division defined.
     */
    public static double weight(double age, int hold, int catchup) {
        double t = Math.max(0.0D,
                Math.min(1.0D, (age - hold) / Math.max(1, catchup)));
        return 1.0D - t * t * (3.0D - 2.0D * t);
    }

    private CombatCameraPolicy() {
    }
}
