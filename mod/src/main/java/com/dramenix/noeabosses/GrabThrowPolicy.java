/*
 * Turns the ticks a throw was held into a charge from 0 to 1 that is full at 40 ticks, then maps
 * charge to launch speed, to whether the throw crashes, and to crater radius, clamping charge
 * inside each method.
 */
package com.dramenix.noeabosses;

/** Shared speed, charge, and cratering policy for charged throws. */
final class GrabThrowPolicy {
    static final int FULL_CHARGE_TICKS = 40;
    static final int SAFETY_RELEASE_TICKS = 100;
    static final double TAP_SPEED = 1.85D;
    static final double MAX_SPEED = 4.80D;
    static final int MAX_DESTROYED_BLOCKS = 64;

    private GrabThrowPolicy() {
    }

    static double charge(int heldTicks) {
        return heldTicks <= 0 ? 0.0D : Math.min(1.0D, heldTicks / (double) FULL_CHARGE_TICKS);
    }

    static double speed(double charge) {
        double safe = Math.max(0.0D, Math.min(1.0D, charge));
        // Speed grows with the square of charge: half charge gives 1.85 + 2.95 × 0.25 = 2.5875,
        // and full charge gives 4.80.
        return TAP_SPEED + (MAX_SPEED - TAP_SPEED) * safe * safe;
    }

    static boolean causesCrash(double charge) {
        return charge >= 0.25D;
    }

    static double craterRadius(double charge) {
        double safe = Math.max(0.0D, Math.min(1.0D, charge));
        // The radius runs from 1.15 at zero charge to 3.2 at full charge.
        return 1.15D + safe * 2.05D;
    }
}
