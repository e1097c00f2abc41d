/*
 * Maps a unit value to a battle scale along a log curve and clamps scales into [MIN_SCALE,
 * MAX_SCALE].
 */
package com.dramenix.noeabosses;

public final class TournamentRandomBattlePowerPolicy {
    public static final double MIN_SCALE = 0.05;
    public static final double MAX_SCALE = 20.0;

    private TournamentRandomBattlePowerPolicy() {
    }

    public static double scaleFromUnit(double unit) {
        double bounded = Double.isFinite(unit) ? Math.max(0.0, Math.min(1.0, unit)) : 0.5;
        double logMin = Math.log(MIN_SCALE);
        double logMax = Math.log(MAX_SCALE);
        // Unit 0.5, also used for non-finite input, gives exp of the log midpoint: sqrt(0.05 × 20)
        // = 1.0.
        return Math.exp(logMin + bounded * (logMax - logMin));
    }

    public static double sanitizeScale(double scale) {
        if (!Double.isFinite(scale)) return 1.0;
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }
}
