// Stand-in for the host mod's mutant trait: kept as the "mutant" skill in the player's stats; a new character's birth is rolled once, a mutant by a small chance
package com.dragonminez.server.util;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.server.level.ServerPlayer;

public class MutantManager {
    private static final String SKILL = "mutant";
    private static final double MUTANT_CHANCE = 0.01D;

    public static boolean isMutant(StatsData stats) {
        return stats.getSkills().getSkillLevel(SKILL) > 0;
    }

    /** Rolls a newly created character's birth. */
    public static void rollForPlayer(ServerPlayer player, StatsData stats) {
        runLottery(player, stats);
    }

    private static void runLottery(ServerPlayer player, StatsData stats) {
        if (isMutant(stats)) return;
        if (player.m_217043_().m_188500_() < MUTANT_CHANCE) grant(player, stats);
    }

    public static void grant(ServerPlayer player, StatsData stats) {
        stats.getSkills().registerDefaultSkill(SKILL, 1);
        stats.getSkills().setSkillLevel(SKILL, 1);
    }

    public static void revoke(ServerPlayer player, StatsData stats) {
        stats.getSkills().removeSkill(SKILL);
    }
}
