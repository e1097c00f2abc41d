// Stand-in for the host mod's quest data migrations: when a player's quest data loads, rewards claimed beyond a quest's reward list are dropped and the data is marked current
package com.dragonminez.common.quest;

import java.util.Map;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;

public class QuestDataMigrations {
    /** True when the data changed. */
    public static boolean run(ServerPlayer player, PlayerQuestData data) {
        boolean changed = normalizeRewardClaims(data);
        if (!QuestUpgrader.DEFAULTS_VERSION.equals(data.getMigratedFor())) {
            data.setMigratedFor(QuestUpgrader.DEFAULTS_VERSION);
            changed = true;
        }
        return changed;
    }

    /** Drops claims of reward positions the loaded quest no longer has; true when one was dropped. */
    public static boolean normalizeRewardClaims(PlayerQuestData data) {
        boolean changed = false;
        for (Map.Entry<String, Quest> entry : QuestRegistry.getAllQuests().entrySet()) {
            Set<Integer> claimed = data.getClaimedRewards(entry.getKey());
            int rewards = entry.getValue().getRewards().size();
            changed |= claimed.removeIf(reward -> reward >= rewards);
        }
        return changed;
    }
}
