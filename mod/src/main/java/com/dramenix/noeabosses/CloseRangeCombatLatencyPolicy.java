/*
 * Converts a measured ping into compensated ticks, and each tolerance widens or loosens linearly
 * with that tick count, within fixed caps. Negative tick counts are treated as 0 everywhere.
 */
package com.dramenix.noeabosses;

/** Pure latency compensation schedule; more compensation only relaxes the validation tolerances. */
public final class CloseRangeCombatLatencyPolicy {
    private static final int MILLISECONDS_PER_TICK = 50;
    private static final double BASE_CAMERA_ORIGIN_TOLERANCE = 12.0D;
    private static final double MAXIMUM_PLAYER_TRAVEL_PER_TICK = 2.75D;

    private CloseRangeCombatLatencyPolicy() {}

    /**
     * Rounds the ping up to whole 50 ms ticks and caps it at the configured maximum. For example,
     * 120 ms gives (120+49)/50 = 3 ticks, and 1000 ms gives 20, capped to 8 by the default
     * maximum.
     */
    public static int compensationTicks(int measuredPingMillis, int configuredMaximumTicks) {
        int maximum = Math.max(0, configuredMaximumTicks);
        if (measuredPingMillis <= 0 || maximum == 0) {
            return 0;
        }
        return Math.min(maximum,
            (measuredPingMillis + MILLISECONDS_PER_TICK - 1) / MILLISECONDS_PER_TICK);
    }

    /** Base tolerance plus the maximum player travel for each compensated tick. */
    public static double cameraOriginTolerance(int compensationTicks) {
        // Example: 3 ticks gives 12 + 3 × 2.75 = 20.25.
        return BASE_CAMERA_ORIGIN_TOLERANCE
            + Math.max(0, compensationTicks) * MAXIMUM_PLAYER_TRAVEL_PER_TICK;
    }

    /** Opponent rewind distance, capped at 8 blocks. */
    public static double targetRewindDistance(int compensationTicks) {
        // Grows 1.25 blocks per tick, so 3 ticks gives 3.75 and anything from 7 ticks up hits the
        // cap.
        return Math.min(8.0D, Math.max(0, compensationTicks) * 1.25D);
    }

    public static double minimumRayAlignment(int compensationTicks) {
        // Lowers the required alignment by 0.12 per tick from 0.72. At 8 ticks that gives -0.24,
        // which clamps to -0.20.
        return clamp(0.72D - Math.max(0, compensationTicks) * 0.12D, -0.20D, 0.72D);
    }

    public static double minimumTargetAlignment(int compensationTicks) {
        // Starts at 0.82 and falls 0.12 per tick; at 8 ticks it reaches exactly the -0.14 floor.
        return clamp(0.82D - Math.max(0, compensationTicks) * 0.12D, -0.14D, 0.82D);
    }

    public static int responseGraceTicks(int compensationTicks) {
        // Adds one tick per compensated tick to a base of 8; the cap of 20 is reached at 12 ticks.
        return Math.min(20, 8 + Math.max(0, compensationTicks));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
