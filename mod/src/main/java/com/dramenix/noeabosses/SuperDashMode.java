/*
 * Lists the super dash modes. Each mode carries the integer id sent over the network, a blind-side
 * flag and a lateral sign of -1, 0 or +1. fromNetwork maps an id back to its mode.
 */
package com.dramenix.noeabosses;

public enum SuperDashMode {
    STRAIGHT(0, false, 0.0D),
    FORWARD_ARC(1, false, 0.0D),
    LEFT_ARC(2, false, -1.0D),
    RIGHT_ARC(3, false, 1.0D),
    BLIND_SIDE(4, true, 0.0D),
    /** Disabled mode that keeps its network id. */
    REMOVED_FOLLOW_UP(5, false, 0.0D);

    private final int networkId;
    private final boolean blindSide;
    private final double lateralSign;

    SuperDashMode(int networkId, boolean blindSide, double lateralSign) {
        this.networkId = networkId;
        this.blindSide = blindSide;
        this.lateralSign = lateralSign;
    }

    public int networkId() { return networkId; }
    public boolean isBlindSide() { return blindSide; }
    /**
     * Only STRAIGHT and REMOVED_FOLLOW_UP report no arc, so BLIND_SIDE counts as an arc mode along
     * with the three named arcs.
     */
    public boolean usesArc() { return this != STRAIGHT && this != REMOVED_FOLLOW_UP; }
    public boolean isDisabled() { return this == REMOVED_FOLLOW_UP; }
    public boolean isLateralArc() { return this == LEFT_ARC || this == RIGHT_ARC; }
    public double lateralSign() { return lateralSign; }

    /**
     * Unknown ids such as 9 or -1 fall back to STRAIGHT. Id 5 still resolves to REMOVED_FOLLOW_UP,
     * whose isDisabled is true.
     */
    public static SuperDashMode fromNetwork(int id) {
        for (SuperDashMode mode : values()) if (mode.networkId == id) return mode;
        return STRAIGHT;
    }
}
