package com.dramenix.noeabosses;

/** Quadratic arc path for the super dash. */
public final class SuperDashArcPath {
    /** Blocks per tick used to derive the travel time of a path. */
    private static final double ROUTE_SPEED = 2.25D;

    private SuperDashArcPath() {}

    /** Quadratic Bezier sample with {@code control} as its control point. */
    public static Point sample(Point start, Point control, Point end, double progress) {
        double t = Math.max(0D, Math.min(1D, progress));
        double inverse = 1D - t;
        return new Point(
                inverse * inverse * start.x + 2D * inverse * t * control.x + t * t * end.x,
                inverse * inverse * start.y + 2D * inverse * t * control.y + t * t * end.y,
                inverse * inverse * start.z + 2D * inverse * t * control.z + t * t * end.z);
    }

    /** Solves {@code Bezier(0.5)=apexY} for the quadratic control point. */
    public static double controlHeight(double startY, double endY, double apexY) {
        return 2D * apexY - 0.5D * (startY + endY);
    }

    /** Travel duration at a constant speed, clamped to 12..40 ticks. */
    public static int travelTicks(double approximateLength) {
        return Math.max(12, Math.min(40, (int) Math.ceil(Math.max(0D, approximateLength) / ROUTE_SPEED)));
    }

    public record Point(double x, double y, double z) {}
}
