// Stand-in for the host mod's quest service: resolves a quest key to its saga and quest, and signs a quest's objectives
package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.KillObjective;
import java.util.stream.Collectors;

public class QuestService {
    public record ResolvedQuest(Saga saga, Quest quest, String questKey) {
    }

    public static ResolvedQuest resolveQuest(String questKey) {
        Quest quest = QuestRegistry.getQuest(questKey);
        if (quest == null) return null;
        int split = questKey.lastIndexOf(':');
        Saga saga = split < 0 ? null : QuestRegistry.getSaga(questKey.substring(0, split));
        return new ResolvedQuest(saga, quest, questKey);
    }

    public static String objectiveSignature(Quest quest) {
        return quest.getObjectives().stream()
                .map(objective -> objective.getType() + "x" + objective.getRequired()
                        + (objective instanceof KillObjective kill ? "@" + kill.getEntityId() : ""))
                .collect(Collectors.joining(";"));
    }
}
