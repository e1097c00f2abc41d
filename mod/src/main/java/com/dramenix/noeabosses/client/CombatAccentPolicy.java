package com.dramenix.noeabosses.client;

/** Bounded, deterministic magnitudes for close-combat HUD accents. */
public final class CombatAccentPolicy {

    /** Maximum simultaneously rendered pulses. */
    public static final int MAX_PULSES = 24;

    /** Maximum retained movement trails. */
    public static final int MAX_TRAILS = 32;
    public static final int TRAIL_POINTS = 14;

    private CombatAccentPolicy() {
    }

    /** Rises over the first eighth, then eases out; zero outside {@code [0, 1)}. */
    public static double envelope(double progress) {
        if (!Double.isFinite(progress) || progress < 0.0D || progress >= 1.0D) {
            return 0.0D;
        }
        return Math.min(1.0D, progress * 8.0D) * (1.0D - progress) * (1.0D - progress);
    }

    /** Cubic ease-out expansion towards a tier- or finisher-sized target. */
    public static double radius(double progress, boolean finisher, int tier) {
        double t = Double.isFinite(progress) ? Math.max(0.0D, Math.min(1.0D, progress)) : 0.0D;
        double target = finisher ? 3.20D : 1.15D + 0.22D * Math.max(0, Math.min(3, tier));
        return 0.18D + (1.0D - Math.pow(1.0D - t, 3.0D)) * target;
    }

    /** Client density is bounded to {@code [0, 1.3]}; non-finite input yields zero. */
    public static double density(double configured) {
        return Double.isFinite(configured) ? Math.max(0.0D, Math.min(1.3D, configured)) : 0.0D;
    }
}
