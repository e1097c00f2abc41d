package com.dramenix.noeabosses;

/** Player grab actions with their network ids. */
public enum GrabAction {
    ATTEMPT(0),
    STRIKE(1),
    THROW(2),
    BREAKOUT(3),

    /** Begins charging a throw. */
    THROW_START(4),
    /** Releases a charged throw. */
    THROW_RELEASE(5),
    /** Releases a held prisoner without throwing. */
    RELEASE(6),
    /** Places a held prisoner. */
    PLACE(7);

    private final int networkId;

    GrabAction(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    public static GrabAction fromNetwork(int id) {
        for (GrabAction action : values()) {
            if (action.networkId == id) return action;
        }
        return ATTEMPT;
    }
}
