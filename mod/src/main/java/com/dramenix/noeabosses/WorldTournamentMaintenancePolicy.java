/*
 * Pure decision rules used by the tournament scheduler, with no game state, so they depend only on
 * their arguments.
 */
package com.dramenix.noeabosses;

final class WorldTournamentMaintenancePolicy {
    private WorldTournamentMaintenancePolicy() {
    }

    /**
     * Every condition must hold; floorMod keeps the remainder nonnegative, so with rarity 1500 a
     * hash of -1500 passes and -1 fails, and a rarity of 0 or less always refuses.
     */
    static boolean allowAutomaticSchedule(boolean enabled, boolean alreadyScheduled,
                                          long distanceSquared, long minimumDistanceSquared,
                                          long deterministicHash, int rarity) {
        return enabled
                && !alreadyScheduled
                && distanceSquared >= minimumDistanceSquared
                && rarity > 0
                && Math.floorMod(deterministicHash, rarity) == 0L;
    }

    static boolean due(long gameTime, int intervalTicks) {
        // A non-positive interval is never due; with interval 200, ticks 0, 200 and 400 are due.
        return intervalTicks > 0 && Math.floorMod(gameTime, intervalTicks) == 0L;
    }

    static boolean repairDue(long gameTime, int intervalTicks, int budget) {
        // A budget of 0 or less disables it whatever the time.
        return budget > 0 && due(gameTime, intervalTicks);
    }
}
