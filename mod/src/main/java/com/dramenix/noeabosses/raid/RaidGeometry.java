/*
 * Hit-tests raid attack areas: a Zone is a disc, ring or lane on the horizontal plane with a
 * vertical span, and intersects checks an axis-aligned box against it.
 */
package com.dramenix.noeabosses.raid;

public final class RaidGeometry {
    private RaidGeometry() {}

    public enum Shape { DISC, RING, LANE }
    public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}

    public record Zone(Shape shape, double x, double z, double inner, double outer, double angle, double minY, double maxY) {
        public Zone {
            if (shape == null || !finite(x, z, inner, outer, angle, minY, maxY) || inner < 0
                    || outer <= inner || outer > 128 || minY >= maxY) throw new IllegalArgumentException("Invalid raid zone");
        }

        public boolean intersects(Bounds b) {
            // Touching height ranges do not count, so a box whose bottom equals maxY misses.
            if (b.maxY <= minY || b.minY >= maxY) return false;
            if (shape == Shape.LANE) {
                // Separating-axis test of the box against the lane rectangle starting at (x, z)
                double cx = (b.minX + b.maxX) * .5 - x, cz = (b.minZ + b.maxZ) * .5 - z;
                double ex = (b.maxX - b.minX) * .5, ez = (b.maxZ - b.minZ) * .5;
                // For a LANE, inner is the half-width and outer the length, measured from (x, z)
                // along angle; the box centre is made relative to the lane's midpoint.
                double c = Math.cos(angle), s = Math.sin(angle), half = outer * .5;
                cx -= c * half;
                cz -= s * half;
                // The box hits only if it overlaps on all four axes: world X, world Z, and the
                // lane's length and width.
                return Math.abs(cx) <= Math.abs(c) * half + Math.abs(s) * inner + ex
                        && Math.abs(cz) <= Math.abs(s) * half + Math.abs(c) * inner + ez
                        && Math.abs(cx * c + cz * s) <= half + ex * Math.abs(c) + ez * Math.abs(s)
                        && Math.abs(-cx * s + cz * c) <= inner + ex * Math.abs(s) + ez * Math.abs(c);
            }
            double nearX = Math.max(b.minX, Math.min(x, b.maxX)) - x;
            double nearZ = Math.max(b.minZ, Math.min(z, b.maxZ)) - z;
            if (nearX * nearX + nearZ * nearZ > outer * outer) return false;
            double farX = Math.max(Math.abs(b.minX - x), Math.abs(b.maxX - x));
            double farZ = Math.max(Math.abs(b.minZ - z), Math.abs(b.maxZ - z));
            // A RING also needs the farthest corner at or beyond inner; with inner 8 at the
            // origin, a box from (1, 1) to (2, 2) reaches only about 2.8 and misses.
            return shape == Shape.DISC || farX * farX + farZ * farZ >= inner * inner;
        }
    }

    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }
}
