package com.dramenix.noeabosses;

public final class CloseRangeCombatSyncPolicy {
    private CloseRangeCombatSyncPolicy() {}

    /**
     * The active state may be broadcast only while both fighters are still owned.
     */
    public static boolean mayBroadcastActive(boolean attackerStillOwned,
            boolean defenderStillOwned) {
        return attackerStillOwned && defenderStillOwned;
    }
}
