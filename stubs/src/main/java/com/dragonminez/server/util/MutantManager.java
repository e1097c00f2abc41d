// Stand-in for the host mod's mutant trait: kept as the "mutant" skill in the player's stats
package com.dragonminez.server.util;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.server.level.ServerPlayer;

public class MutantManager {
    private static final String SKILL = "mutant";

    public static boolean isMutant(StatsData stats) {
        return stats.getSkills().getSkillLevel(SKILL) > 0;
    }

    public static void grant(ServerPlayer player, StatsData stats) {
        stats.getSkills().registerDefaultSkill(SKILL, 1);
        stats.getSkills().setSkillLevel(SKILL, 1);
    }

    public static void revoke(ServerPlayer player, StatsData stats) {
        stats.getSkills().removeSkill(SKILL);
    }
}
