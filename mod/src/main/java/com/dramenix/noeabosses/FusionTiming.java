package com.dramenix.noeabosses;

/** Tick arithmetic for fusion durations and penalties. */
public final class FusionTiming {
    public static final long DANCE_TICKS = 18_000L;
    public static final long POTARA_TICKS = 36_000L;
    public static final long WARNING_TICKS = 1_200L;

    private FusionTiming() {
    }

    /** Potara durations scale by the multiplier (at least 1); other types use the dance duration. */
    public static long duration(long danceDurationTicks, double potaraMultiplier, String fusionType) {
        long base = Math.max(1L, danceDurationTicks);
        double multiplier = "potara".equalsIgnoreCase(fusionType) ? Math.max(1.0D, potaraMultiplier) : 1.0D;
        return Math.max(1L, Math.round(base * multiplier));
    }

    /** Removes the given fraction of the original duration from the end time. */
    public static long penalizedEnd(long currentEndTime, long originalDuration, double maxPenaltyRatio) {
        double ratio = Math.max(0.0D, Math.min(1.0D, maxPenaltyRatio));
        long penalty = Math.max(0L, Math.round(Math.max(1L, originalDuration) * ratio));
        return Math.max(0L, currentEndTime - penalty);
    }

    /** Subtracts an exact amount and clamps to the caller's present tick. */
    public static long penalizedEnd(long now, long currentEnd, long penaltyTicks) {
        long end = Math.max(now, currentEnd);
        return Math.max(now, end - Math.max(0L, penaltyTicks));
    }
}
