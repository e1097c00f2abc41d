/*
 * Decides whether an NPC counts as a combat fighter: wildlife never does, and otherwise any one of
 * the three flags is enough.
 */
package com.dramenix.noeabosses;

public final class FlyClashNpcPolicy {
    private FlyClashNpcPolicy() {
    }

    public static boolean isCombatFighter(boolean wildlife, boolean dragonBallSagaFighter,
            boolean tournamentFighter, boolean optionalVanillaCounters) {
        if (wildlife) {
            return false;
        }
        return dragonBallSagaFighter || tournamentFighter || optionalVanillaCounters;
    }
}
