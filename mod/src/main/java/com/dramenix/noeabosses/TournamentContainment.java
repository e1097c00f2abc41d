/*
 * Decides whether a point has left the fight zone around a floor position. The zone is a box with
 * separate horizontal, below-floor and above-floor limits, and the airborne limits are wider.
 */
package com.dramenix.noeabosses;

public final class TournamentContainment {
    /** Horizontal limit around the floor for stage fights. */
    public static final double STAGE_HORIZONTAL_LIMIT = 30.0;
    /** Depth limit below the floor for stage fights. */
    public static final double STAGE_LOWER_LIMIT = 30.0;
    public static final double STAGE_UPPER_LIMIT = 45.0;
    /** Wider limits for airborne fights. */
    public static final double SKY_HORIZONTAL_LIMIT = 38.0;
    public static final double SKY_LOWER_LIMIT = 25.0;
    public static final double SKY_UPPER_LIMIT = 50.0;

    private TournamentContainment() {}

    public static boolean outside(double x, double y, double z, double floorX, double floorY,
            double floorZ, boolean airborne) {
        double horizontal = airborne ? SKY_HORIZONTAL_LIMIT : STAGE_HORIZONTAL_LIMIT;
        double lower = airborne ? SKY_LOWER_LIMIT : STAGE_LOWER_LIMIT;
        double upper = airborne ? SKY_UPPER_LIMIT : STAGE_UPPER_LIMIT;
        // The horizontal test is per axis, a square rather than a circle: in a stage fight,
        // offsets of 29 on both x and z stay inside although the diagonal distance is about 41.
        return Math.abs(x - floorX) > horizontal
                || Math.abs(z - floorZ) > horizontal
                || y < floorY - lower
                || y > floorY + upper;
    }
}
