/*
 * Pure arithmetic helpers: one keeps about a tenth of a remaining tick count, and the other scales
 * a damage value twenty-five-fold with a floor and a cap.
 */
package com.dramenix.noeabosses;

public final class UltraFinalExplosionPolicy {
    public static final double TIME_SACRIFICE = 0.90D;
    public static final float RADIUS = 32.0F;
    public static final int COLOR_RED = 0xFF3D4A;
    public static final int COLOR_BLUE = 0x39D9FF;
    public static final int COLOR_GREEN = 0x8DFF42;

    private UltraFinalExplosionPolicy() {
    }

    public static long remainingAfterSacrifice(long remainingTicks) {
        long safe = Math.max(1L, remainingTicks);
        // Keeps ceil(10%) and never less than 1. For example, 1000 ticks gives 100, and 0 or a
        // negative count gives 1.
        return Math.max(1L, (long) Math.ceil(safe * (1.0D - TIME_SACRIFICE)));
    }

    public static float damage(float ordinaryFusionDamage) {
        double safe = Math.max(1.0D, ordinaryFusionDamage);
        return (float) Math.min(2_000_000_000.0D, safe * 25.0D);
    }
}
