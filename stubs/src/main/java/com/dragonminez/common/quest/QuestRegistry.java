// Stand-in for the host mod's quest registry: quests and sagas loaded from the world's quest files by key, with lookup indexes by objective type, giver and turn-in
package com.dragonminez.common.quest;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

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
        put(sagas, quests);
        buildIndexes();
    }

    private static void put(Map<String, Saga> sagas, Map<String, Quest> quests) {
        LOADED_SAGAS.clear();
        LOADED_SAGAS.putAll(sagas);
        LOADED_QUESTS.clear();
        LOADED_QUESTS.putAll(quests);
    }

    /**
     * Loads the world's quest files at server start: dragonminez/sagas/<saga>.json, the story quests in
     * dragonminez/quests/saga_<saga>/*.json (keyed <saga>_saga:<id>) and the side quests in dragonminez/sidequests/*.json (keyed by id).
     */
    public static void loadAll(MinecraftServer server) {
        Path root = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez");
        QuestUpgrader.upgrade(root, true, true);
        Map<String, Saga> sagas = new LinkedHashMap<>();
        Map<String, Quest> quests = new LinkedHashMap<>();
        for (Path file : jsonFiles(root.resolve("sagas"))) {
            JsonObject json = QuestUpgrader.read(file);
            String id = name(file);
            if (json != null) sagas.put(id, new Saga(id, json.has("name") ? json.get("name").getAsString() : id, new ArrayList<>(), List.of()));
        }
        for (Path folder : folders(root.resolve("quests"))) {
            String folderName = folder.getFileName().toString();
            if (!folderName.startsWith("saga_")) continue;
            String sagaId = folderName.substring("saga_".length()) + "_saga";
            Saga saga = sagas.computeIfAbsent(sagaId, id -> new Saga(id, id, new ArrayList<>(), List.of()));
            List<Quest> ordered = new ArrayList<>();
            for (Path file : jsonFiles(folder)) {
                JsonObject json = QuestUpgrader.read(file);
                if (json != null) ordered.add(QuestParser.parseQuest(json));
            }
            ordered.sort(Comparator.comparingInt(Quest::getId));
            for (Quest quest : ordered) {
                saga.getQuests().add(quest);
                quests.put(PlayerQuestData.sagaQuestKey(sagaId, quest.getId()), quest);
            }
        }
        for (Path file : jsonFiles(root.resolve("sidequests"))) {
            JsonObject json = QuestUpgrader.read(file);
            if (json != null) quests.put(json.has("id") ? json.get("id").getAsString() : name(file), QuestParser.parseQuest(json));
        }
        put(sagas, quests);
        buildIndexes();
    }

    private static String name(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - ".json".length());
    }

    private static List<Path> jsonFiles(Path folder) {
        return list(folder).stream().filter(path -> path.toString().endsWith(".json") && Files.isRegularFile(path)).toList();
    }

    private static List<Path> folders(Path folder) {
        return list(folder).stream().filter(Files::isDirectory).toList();
    }

    private static List<Path> list(Path folder) {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.sorted().toList();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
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
