/*
 * Pure check of whether a landing at a given structure height is supported, combining the height
 * with the player's flight, sneak, vertical velocity and island state.
 */
package com.dramenix.noeabosses;

/** Decides whether a structure height supports a landing. */
public final class OtherworldCloudLanding {
    private static final int SKY_STONE_Y = -65;

    /**
     * Any height other than -65, 0 or 2 returns false.
     */
    public static boolean supports(int targetStructureY, boolean flying, boolean sneaking,
                                   double verticalVelocity, boolean sameIsland) {
        if (targetStructureY == SKY_STONE_Y) return true; // ceiling level always supports
        // cloud levels support only a grounded, non-sneaking, non-rising player
        return (targetStructureY == 0 || targetStructureY == 2)
                && !flying && !sneaking && verticalVelocity <= 0 && sameIsland;
    }

    private OtherworldCloudLanding() {}
}
