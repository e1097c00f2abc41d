/*
 * Gives the anchor weight for the super-dash camera lag: the configured strength, faded to zero
 * along a smoothstep curve over the catch-up time.
 */
package com.dramenix.noeabosses.client;

public final class SuperDashCameraLag {
    private SuperDashCameraLag() {
    }

    /**
     * With catchupTicks 20, age 10 and strength 0.8: progress 0.5, smooth 0.5, weight 0.4; from
     * age 20 on the weight is 0, and catchupTicks of 0 or less counts as 1.
     */
    public static double anchorWeight(double ageTicks, int catchupTicks, double configuredStrength) {
        double duration = Math.max(1.0d, catchupTicks);
        double progress = Math.max(0.0d, Math.min(1.0d, ageTicks / duration));
        double smooth = progress * progress * (3.0d - 2.0d * progress);
        double strength = Math.max(0.0d, Math.min(1.0d, configuredStrength));
        return (1.0d - smooth) * strength;
    }
}
