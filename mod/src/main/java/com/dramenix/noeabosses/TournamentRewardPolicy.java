/*
 * Computes a fighter's training-point reward. It is zero unless the mode pays points, the
 * fighter's own reward when power-ups are off, and otherwise the sum along its
 * SparringTransformations chain.
 */
package com.dramenix.noeabosses;

import java.util.HashSet;
import java.util.Set;

public final class TournamentRewardPolicy {
    private TournamentRewardPolicy() {
    }

    public static int reward(
            SparringRoster.Fighter selected,
            TournamentPowerMode powerMode,
            boolean powerUpsEnabled
    ) {
        if (selected == null || powerMode == null || !powerMode.rewardsTrainingPoints()) return 0;
        if (!powerUpsEnabled) return Math.max(0, selected.rewardTp());

        long total = 0L;
        Set<String> visited = new HashSet<>();
        SparringRoster.Fighter current = selected;
        // The visited set ends the walk on a repeated id, and the long total is capped at
        // Integer.MAX_VALUE before narrowing.
        while (current != null && visited.add(current.id())) {
            total += Math.max(0, current.rewardTp());
            if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
            current = SparringTransformations.next(current);
        }
        return (int) total;
    }
}
