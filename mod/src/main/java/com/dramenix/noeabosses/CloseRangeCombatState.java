/*
 * Lists the phases of a close-range encounter, with predicates that group them for movement
 * locking, pulse input, exchange and finisher handling.
 */
package com.dramenix.noeabosses;

public enum CloseRangeCombatState {
    IDLE,
    APPROACH,
    RESPONSE_WINDOW,
    MUTUAL_EXCHANGE,
    UNANSWERED_COMBO,
    MUTUAL_FINISHER,
    HEAVY_KICK_FINISHER,
    RECOVERY;

    public boolean locksMovement() {
        return this != IDLE && this != RECOVERY;
    }

    public boolean acceptsPulses() {
        return this == APPROACH || this == RESPONSE_WINDOW || this == MUTUAL_EXCHANGE || this == UNANSWERED_COMBO;
    }

    public boolean isExchange() {
        return this == RESPONSE_WINDOW || this == MUTUAL_EXCHANGE || this == UNANSWERED_COMBO;
    }

    public boolean isFinisher() {
        return this == MUTUAL_FINISHER || this == HEAVY_KICK_FINISHER;
    }

    /**
     * The constant order is the network encoding, so reordering the constants changes what
     * ordinals mean. Out-of-range ordinals decode to IDLE.
     */
    public static CloseRangeCombatState fromNetwork(int ordinal) {
        CloseRangeCombatState[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : IDLE;
    }
}
