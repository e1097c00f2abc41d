/*
 * Counts as a violation only an appointed Destroyer acting outside a sanctioned trial where the
 * previous planet status was 1.
 */
package com.dramenix.noeabosses;

public final class DestroyerDisciplinePolicy {
    public static boolean isViolation(DestroyerRank rank, int previousPlanetStatus,
            boolean sanctionedTrial) {
        return rank == DestroyerRank.DESTROYER && !sanctionedTrial
                && previousPlanetStatus == 1;
    }

    private DestroyerDisciplinePolicy() {
    }
}
