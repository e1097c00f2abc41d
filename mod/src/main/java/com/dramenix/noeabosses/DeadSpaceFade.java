package com.dramenix.noeabosses;

/** Pacing helper for the deep-space atmosphere fade. */
public final class DeadSpaceFade {
    /** Smoothstep from 1 to 0 as y moves up to radius blocks outside the 0..400 band. */
    public static float target(double y, double radius) {
        double underVoid = Math.max(0.0, Math.max(y - 400.0, -y));
        double t = Math.max(0.0, Math.min(1.0, underVoid / Math.max(1.0, radius)));
        return (float) (1.0 - t * t * (3.0 - 2.0 * t));
    }

    /** Frame-rate independent exponential approach; snaps to the target once within 0.001. */
    public static float approach(float current, float target, double dtSeconds, double smoothingSeconds) {
        double alpha = 1.0 - Math.exp(-Math.max(0.0, dtSeconds) / Math.max(0.01, smoothingSeconds));
        float next = (float) (current + (target - current) * alpha);
        return Math.abs(next - target) < 0.001F ? target : next;
    }

    private DeadSpaceFade() {}
}
