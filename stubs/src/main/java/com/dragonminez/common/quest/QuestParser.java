// Stand-in for the host mod's quest parser: builds a quest from its JSON definition (kill objectives, training point and attribute rewards)
package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.rewards.AttributesReward;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuestParser {
    public static Quest parseQuest(JsonObject json) {
        String rawId = string(json, "id", "0");
        int id;
        try {
            id = Integer.parseInt(rawId);
        } catch (NumberFormatException named) {
            id = 0;
        }
        List<QuestObjective> objectives = new ArrayList<>();
        if (json.has("objectives")) {
            for (JsonElement element : json.getAsJsonArray("objectives")) {
                JsonObject objective = element.getAsJsonObject();
                if (!"KILL".equalsIgnoreCase(string(objective, "type", ""))) continue;
                objectives.add(new KillObjective(string(objective, "entity", ""), integer(objective, "count", 1),
                        number(objective, "health", 0), number(objective, "meleeDamage", 0), number(objective, "kiDamage", 0),
                        KillObjective.SpawnMode.NONE, KillObjective.CountMode.ANY, -1, 0, false, null, null, null, null, null, null, null));
            }
        }
        List<QuestReward> rewards = new ArrayList<>();
        if (json.has("rewards")) {
            for (JsonElement element : json.getAsJsonArray("rewards")) {
                JsonObject reward = element.getAsJsonObject();
                String type = string(reward, "type", "").toUpperCase(Locale.ROOT);
                if (type.equals("TPS")) rewards.add(new TPSReward(integer(reward, "amount", 0)));
                else if (type.equals("ATTRIBUTES")) rewards.add(new AttributesReward(integer(reward, "amount", 0)));
            }
        }
        Quest.QuestType type = "SAGA".equalsIgnoreCase(string(json, "type", "")) ? Quest.QuestType.SAGA : Quest.QuestType.SIDEQUEST;
        return new Quest(id, rawId, type, string(json, "title", ""), string(json, "description", ""), string(json, "category", ""),
                false, false, objectives, rewards, null, List.of(), null, null,
                json.has("secret") && json.get("secret").getAsBoolean(), Quest.ClaimMode.NPC);
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    private static double number(JsonObject json, String key, double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }
}
