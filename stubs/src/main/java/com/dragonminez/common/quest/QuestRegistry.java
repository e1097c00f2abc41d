// Stand-in for the host mod's quest registry: the saga quests loaded at server start, quests and sagas by key, with lookup indexes by objective type, giver and turn-in
package com.dragonminez.common.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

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

    /** Loads DragonMineZ's saga quests as the server starts: each saga of data/dragonminez/quests/sagas.json with its quests in order, keyed "saga:number". */
    public static void loadAll(MinecraftServer server) {
        Map<String, Saga> sagas = new LinkedHashMap<>();
        Map<String, Quest> quests = new LinkedHashMap<>();
        try (InputStream input = QuestRegistry.class.getResourceAsStream("/data/dragonminez/quests/sagas.json")) {
            if (input == null) throw new IllegalStateException("DragonMineZ's saga quests are missing");
            for (JsonElement element : JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject saga = element.getAsJsonObject();
                String id = saga.get("id").getAsString();
                List<Quest> list = new ArrayList<>();
                for (JsonElement quest : saga.getAsJsonArray("quests")) list.add(QuestParser.parseQuest(quest.getAsJsonObject()));
                sagas.put(id, new Saga(id, saga.get("name").getAsString(), list, List.of()));
                list.forEach(quest -> quests.put(PlayerQuestData.sagaQuestKey(id, quest.getId()), quest));
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        LOADED_SAGAS.clear();
        LOADED_SAGAS.putAll(sagas);
        LOADED_QUESTS.clear();
        LOADED_QUESTS.putAll(quests);
        buildIndexes();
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
