/*
 * Holds the pure math behind pressure pulses: a strength from released power and charge, a radius,
 * and a fade curve, plus fixed caps on pulse and trail counts.
 */
package com.dramenix.noeabosses;

public final class UniversePressurePolicy {
    public static final int MAX_RINGS = 32;
    public static final int MAX_TRAILS = 24;
    public static final int TRAIL_POINTS = 12;
    public static final int SEGMENTS = 48;

    /**
     * Example: power 999000 gives log10(1000) = 3 and a base of 1 - e^-0.6 ≈ 0.451. That base is
     * scaled by 0.75 at zero charge (≈0.338) and by 1.0 at full charge.
     */
    public static double strength(double releasedFp, double charge) {
        double fp = Double.isFinite(releasedFp) ? Math.max(0.0D, Math.min(1.0E18D, releasedFp))
                : (releasedFp > 0.0D ? 1.0E18D : 0.0D);
        double heldCharge = Double.isFinite(charge) ? Math.max(0.0D, Math.min(1.0D, charge)) : 0.0D;
        double dynamicRange = Math.log10(1.0D + fp / 1000.0D);
        double base = 1.0D - Math.exp(-dynamicRange / 5.0D);
        return Math.min(1.0D, Math.max(0.0D, base * (0.75D + 0.25D * heldCharge)));
    }

    public static double radius(double strength, int tier) {
        double s = Double.isFinite(strength) ? Math.max(0.0D, Math.min(1.0D, strength)) : 0.0D;
        return Math.min(8.0D, 1.2D + s * 5.2D + (tier == 2 ? 1.6D : tier == 1 ? 0.6D : 0.0D));
    }

    /**
     * Fades in over the first eighth of progress and then decays; at 0.5 it gives 0.5^1.5 × 0.48 ≈
     * 0.17.
     */
    public static double alpha(double progress) {
        if (!Double.isFinite(progress) || progress < 0.0D || progress >= 1.0D) return 0.0D;
        return Math.min(1.0D, progress * 8.0D) * Math.pow(1.0D - progress, 1.5D) * 0.48D;
    }

    private UniversePressurePolicy() {}
}
