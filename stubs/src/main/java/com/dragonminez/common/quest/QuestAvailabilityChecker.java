// Stand-in for the host mod's saga quest availability: earlier saga quests done and prerequisites met
package com.dragonminez.common.quest;

import com.dragonminez.common.stats.StatsData;

public class QuestAvailabilityChecker {
    public static boolean isSagaQuestAvailable(Quest quest, Saga saga, int index, StatsData stats) {
        PlayerQuestData data = stats.getPlayerQuestData();
        if (saga != null && index > 0) {
            Quest previous = saga.getQuests().get(index - 1);
            if (!data.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga.getId(), previous.getId()))) return false;
        }
        return quest.getPrerequisites() == null || quest.getPrerequisites().isMet(data);
    }
}
