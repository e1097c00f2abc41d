package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsData;

/**
 * True Ultra Instinct: the Ultra Instinct -Sign- stage once its mastery is complete. Unlocked,
 * the Sign stage is shown under that name and, while it is the active stack form, hits harder.
 */
public final class TrueUltraInstinct {
    public static final double FULL_MASTERY = 100.0D;

    private TrueUltraInstinct() {}

    public static boolean unlocked(StatsData stats) {
        return stats != null && stats.getCharacter() != null
                && stats.getCharacter().getStackFormMasteries().getMastery("ultrainstinct", "sign") >= FULL_MASTERY;
    }

    public static boolean active(StatsData stats) {
        return unlocked(stats) && "ultrainstinct".equalsIgnoreCase(AbsorbedForms.stackGroup(stats))
                && "sign".equalsIgnoreCase(AbsorbedForms.stackId(stats));
    }
}
