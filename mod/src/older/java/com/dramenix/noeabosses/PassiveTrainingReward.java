/*
 * award holds a per-thread marker only while addTrainingPoints runs. Code reached during that call
 * can use alreadyBoosted to see that these resources are being awarded.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;

/** Marks the resources currently being awarded so the award is recognised as already boosted. */
public final class PassiveTrainingReward {

    private static final ThreadLocal<Resources> BOOSTED_REWARD = new ThreadLocal<>();

    public static void award(Resources resources, float amount) {
        // Saving the previous marker lets a nested award restore the outer one instead of clearing
        // it.
        Resources previous = BOOSTED_REWARD.get();
        BOOSTED_REWARD.set(resources);
        try {
            resources.addTrainingPoints(amount);
        } finally {
            if (previous == null) BOOSTED_REWARD.remove();
            else BOOSTED_REWARD.set(previous);
        }
    }

    public static boolean alreadyBoosted(StatsData stats) {
        // This is an identity check, true only for the exact Resources instance being awarded on
        // this thread.
        return BOOSTED_REWARD.get() == stats.getResources();
    }

    private PassiveTrainingReward() {}
}
