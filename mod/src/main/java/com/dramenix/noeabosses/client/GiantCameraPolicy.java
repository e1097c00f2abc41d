/*
 * Scales a requested camera distance by the physical scale, clamped to 1–8: 4.0 at scale 3 gives
 * 12.0 and at scale 10 gives 32.0.
 */
package com.dramenix.noeabosses.client;

public final class GiantCameraPolicy {
    public static double requestedDistance(double dmzWantedDistance, float physicalScale) {
        // A negative or non-finite distance gives 0, and a non-finite scale leaves the distance
        // unscaled.
        if (!Double.isFinite(dmzWantedDistance) || dmzWantedDistance < 0.0) return 0.0;
        if (!Float.isFinite(physicalScale)) return dmzWantedDistance;

        // Scale the distance by the physical scale, clamped to [1, 8].
        double boundedScale = Math.max(1.0, Math.min(8.0, physicalScale));
        return dmzWantedDistance * boundedScale;
    }

    private GiantCameraPolicy() {}
}
