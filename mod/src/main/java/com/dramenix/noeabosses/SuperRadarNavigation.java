/*
 * Turns an offset to a target, the viewer's yaw in degrees and a chosen range into a scope
 * reading. The reading holds the distance, the bearing relative to facing, a point inside a unit
 * disc, the range used and the vertical offset.
 */
package com.dramenix.noeabosses;

/** Renderer-free scope measurement. */
public final class SuperRadarNavigation {
    public record Reading(double distance, double bearing, double x, double y, int range, double altitude) {}

    public static Reading locate(double dx, double dy, double dz, double yaw, int selectedRange) {
        double radians = Math.toRadians(yaw);
        // Rotates the horizontal offset into the viewer's frame. At yaw 0, dx=0 and dz=10 give
        // side=0 and ahead=10, so the bearing is 0 and the point lands at x=0 with a negative y.
        double side = -dx * Math.cos(radians) - dz * Math.sin(radians);
        double ahead = -dx * Math.sin(radians) + dz * Math.cos(radians);
        double horizontal = Math.hypot(dx, dz);
        double distance = Math.sqrt(horizontal * horizontal + dy * dy);
        int range = selectedRange > 0 ? selectedRange : autoRange(distance);
        // Below 0.001 blocks of horizontal offset the bearing is pinned at 0.
        double bearing = horizontal < 0.001D ? 0D : Math.atan2(side, ahead);
        // Targets beyond the range clamp to the edge of the disc.
        double radius = Math.min(1D, horizontal / range);
        return new Reading(distance, Math.toDegrees(bearing), Math.sin(bearing) * radius,
                -Math.cos(bearing) * radius, range, dy);
    }

    public static int autoRange(double distance) {
        for (int range : new int[]{250, 1000, 4000, 16000, 40000, 80000}) {
            // A range is picked once the distance is within 85% of it. For example, 900 blocks
            // exceeds 212.5 and 850 but not 3400, so the result is 4000.
            if (distance <= range * 0.85D) return range;
        }
        return 80_000;
    }

    private SuperRadarNavigation() {}
}
