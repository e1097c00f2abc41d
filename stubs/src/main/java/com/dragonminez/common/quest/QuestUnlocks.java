// Stand-in for the host mod's quest unlock checks: whether a player completed a quest
package com.dragonminez.common.quest;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;

public class QuestUnlocks {
    public static boolean isCompleted(ServerPlayer player, String questKey) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> stats.getPlayerQuestData().isQuestCompleted(questKey)).orElse(false);
    }
}
