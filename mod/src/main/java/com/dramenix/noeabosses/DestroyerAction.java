/*
 * Lists the Destroyer actions a client can request. Actions travel by ordinal, so declaration
 * order is part of the wire format.
 */
package com.dramenix.noeabosses;

public enum DestroyerAction {
    OPEN,
    BEGIN_CANDIDACY,
    TRAIN_WITH_WHIS,
    ATTEMPT_NEXT_TRIAL,
    ACCEPT_APPRENTICESHIP,
    SEEK_APPOINTMENT,
    CHANNEL_HAKAI,
    RESIGN,
    UNIFORM_HUE_PREVIOUS,
    UNIFORM_HUE_NEXT,
    TOGGLE_HAKAI,
    CHANNEL_HAKAI_BEAM,
    TOGGLE_UNIFORM,
    CHANNEL_HAKAI_GRAB;

    /**
     * Any ordinal outside 0..13 yields null.
     */
    public static DestroyerAction fromNetwork(int ordinal) {
        DestroyerAction[] actions = values();
        return ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : null;
    }
}
