/*
 * Passes the base reward, unscaled here, to the character resources as boosted training points.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.character.Resources;

/** Training point reward helper. */
public final class PassiveTrainingReward {
    private PassiveTrainingReward() {}

    /** Adds the given amount as boosted training points. */
    public static void award(Resources resources, double baseReward) {
        resources.addBoostedTrainingPoints(baseReward);
    }
}
