// Stand-in for the host mod's lock-on: the locked target and which entities may be targeted
package com.dragonminez.client.events;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.world.entity.LivingEntity;

public class LockOnEvent {
    private static LivingEntity lockedTarget;

    public static LivingEntity getLockedTarget() {
        return lockedTarget;
    }

    public static void unlock() {
        lockedTarget = null;
    }

    public static boolean canTarget(LivingEntity candidate, StatsData stats) {
        return candidate != null && candidate.m_6084_() && !candidate.m_20145_();
    }
}
