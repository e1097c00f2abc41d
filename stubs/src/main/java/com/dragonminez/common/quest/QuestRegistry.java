// Stand-in for the host mod's quest registry: loaded quests and sagas by key, with lookup indexes by objective type, giver and turn-in
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QuestRegistry {
    private static final Map<String, Quest> LOADED_QUESTS = new LinkedHashMap<>();
    private static final Map<String, Saga> LOADED_SAGAS = new LinkedHashMap<>();
    private static final Map<QuestObjective.ObjectiveType, List<String>> OBJECTIVE_INDEX = new EnumMap<>(QuestObjective.ObjectiveType.class);
    private static final Map<String, List<String>> QUEST_GIVER_INDEX = new LinkedHashMap<>();
    private static final Map<String, List<String>> TURN_IN_INDEX = new LinkedHashMap<>();

    public static Quest getQuest(String key) {
        return LOADED_QUESTS.get(key);
    }

    public static Map<String, Quest> getAllQuests() {
        return LOADED_QUESTS;
    }

    public static Saga getSaga(String id) {
        return LOADED_SAGAS.get(id);
    }

    public static void replaceAll(Map<String, Saga> sagas, Map<String, Quest> quests) {
        LOADED_SAGAS.clear();
        LOADED_SAGAS.putAll(sagas);
        LOADED_QUESTS.clear();
        LOADED_QUESTS.putAll(quests);
        buildIndexes();
    }

    public static void buildIndexes() {
        OBJECTIVE_INDEX.clear();
        QUEST_GIVER_INDEX.clear();
        TURN_IN_INDEX.clear();
        LOADED_QUESTS.forEach((key, quest) -> {
            for (QuestObjective objective : quest.getObjectives()) {
                List<String> keys = OBJECTIVE_INDEX.computeIfAbsent(objective.getType(), ignored -> new ArrayList<>());
                if (!keys.contains(key)) keys.add(key);
            }
            if (quest.getQuestGiver() != null) QUEST_GIVER_INDEX.computeIfAbsent(quest.getQuestGiver(), ignored -> new ArrayList<>()).add(key);
            if (quest.getTurnIn() != null) TURN_IN_INDEX.computeIfAbsent(quest.getTurnIn(), ignored -> new ArrayList<>()).add(key);
        });
    }
}
