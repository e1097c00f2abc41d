/*
 * Exposure arithmetic for the void predator: a height test, a clamped per-call step, stage labels
 * and a heartbeat interval.
 */
package com.dramenix.noeabosses;

public final class VoidPredatorRules {
    public static final int UNEASE = 400;
    public static final int ARRIVAL = 900;
    public static final int MAX_EXPOSURE = 1800;

    private VoidPredatorRules() {}

    public static boolean deadZone(double y) { return y < 0.0 || y > 400.0; }

    /**
     * An ineligible player drops straight to 0. Otherwise it is +1 inside the dead zone and −8
     * outside, so 900 dead-zone calls reach ARRIVAL and 113 outside calls drain 900 back to 0.
     */
    public static int exposure(int previous, boolean eligible, boolean dead) {
        int value = Math.max(0, Math.min(MAX_EXPOSURE, previous));
        if (!eligible) return 0;
        return dead ? Math.min(MAX_EXPOSURE, value + 1) : Math.max(0, value - 8);
    }

    public static String stage(int exposure) {
        return exposure >= ARRIVAL ? "IT FOUND YOU" : exposure >= UNEASE ? "SOMETHING IS LISTENING" : "DEAD SPACE";
    }

    /**
     * This is 60 − exposure/20 with integer division, floored at 12: 100 gives 55, 900 gives 15,
     * and 960 or more gives 12.
     */
    public static int heartbeatInterval(int exposure) {
        return Math.max(12, 60 - Math.max(0, exposure) / 20);
    }
}
