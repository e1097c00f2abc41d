/*
 * Lists the fusion lifecycle stages and defines which moves between them are allowed.
 */
package com.dramenix.noeabosses;

import java.util.EnumSet;

public enum FusionLifecycleState {
    REQUEST, CONSENT, VALIDATION, FORMATION, ACTIVE, WARNING, SPLIT, RECOVERY;

    /**
     * Moves forward one stage at a time, and any stage before SPLIT may jump straight to SPLIT or
     * RECOVERY. Staying in the same stage is always allowed, null is never allowed, and RECOVERY
     * permits no move except to itself.
     */
    public boolean canTransitionTo(FusionLifecycleState next) {
        if (next == null) return false;
        if (this == next) return true;
        return switch (this) {
            case REQUEST -> EnumSet.of(CONSENT, SPLIT, RECOVERY).contains(next);
            case CONSENT -> EnumSet.of(VALIDATION, SPLIT, RECOVERY).contains(next);
            case VALIDATION -> EnumSet.of(FORMATION, SPLIT, RECOVERY).contains(next);
            case FORMATION -> EnumSet.of(ACTIVE, SPLIT, RECOVERY).contains(next);
            case ACTIVE -> EnumSet.of(WARNING, SPLIT, RECOVERY).contains(next);
            case WARNING -> EnumSet.of(SPLIT, RECOVERY).contains(next);
            case SPLIT -> next == RECOVERY;
            case RECOVERY -> false;
        };
    }

    /**
     * True for the three stages from FORMATION through WARNING.
     */
    public boolean activePresentation() {
        return this == FORMATION || this == ACTIVE || this == WARNING;
    }
}
