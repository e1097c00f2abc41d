// Stand-in for the host mod's quest registry sync: sends the sagas and quests to the client, which replaces its registry with them
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestParser;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.rewards.AttributesReward;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncQuestRegistryS2C {
    private final Map<String, Saga> sagas;
    private final Map<String, Quest> quests;

    public SyncQuestRegistryS2C(Map<String, Saga> sagas, Map<String, Quest> quests) {
        this.sagas = sagas;
        this.quests = quests;
    }

    public SyncQuestRegistryS2C(FriendlyByteBuf buffer) {
        this.quests = new LinkedHashMap<>();
        int questCount = buffer.m_130242_();
        for (int index = 0; index < questCount; index++) {
            String key = buffer.m_130277_();
            this.quests.put(key, QuestParser.parseQuest(JsonParser.parseString(buffer.m_130277_()).getAsJsonObject()));
        }
        this.sagas = new LinkedHashMap<>();
        int sagaCount = buffer.m_130242_();
        for (int index = 0; index < sagaCount; index++) {
            String id = buffer.m_130277_();
            String name = buffer.m_130277_();
            List<Quest> sequence = new ArrayList<>();
            int size = buffer.m_130242_();
            for (int quest = 0; quest < size; quest++) {
                Quest resolved = this.quests.get(buffer.m_130277_());
                if (resolved != null) sequence.add(resolved);
            }
            this.sagas.put(id, new Saga(id, name, sequence, List.of()));
        }
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.quests.size());
        this.quests.forEach((key, quest) -> {
            buffer.m_130070_(key);
            buffer.m_130070_(json(quest).toString());
        });
        buffer.m_130130_(this.sagas.size());
        this.sagas.forEach((id, saga) -> {
            buffer.m_130070_(id);
            buffer.m_130070_(saga.getName() == null ? "" : saga.getName());
            buffer.m_130130_(saga.getQuests().size());
            for (Quest quest : saga.getQuests()) buffer.m_130070_(id + ":" + quest.getId());
        });
    }

    private static JsonObject json(Quest quest) {
        JsonObject json = new JsonObject();
        json.addProperty("id", quest.getEffectiveId());
        json.addProperty("type", quest.getType() == Quest.QuestType.SAGA ? "SAGA" : "SIDEQUEST");
        json.addProperty("title", quest.getTitle());
        json.addProperty("description", quest.getDescription());
        json.addProperty("category", quest.getCategory());
        json.addProperty("secret", quest.isSecret());
        JsonArray objectives = new JsonArray();
        for (QuestObjective objective : quest.getObjectives()) {
            if (!(objective instanceof KillObjective kill)) continue;
            JsonObject row = new JsonObject();
            row.addProperty("type", "KILL");
            row.addProperty("entity", kill.getEntityId());
            row.addProperty("count", kill.getRequired());
            row.addProperty("health", kill.getHealth());
            row.addProperty("meleeDamage", kill.getMeleeDamage());
            row.addProperty("kiDamage", kill.getKiDamage());
            objectives.add(row);
        }
        json.add("objectives", objectives);
        JsonArray rewards = new JsonArray();
        for (QuestReward reward : quest.getRewards()) {
            JsonObject row = new JsonObject();
            if (reward instanceof TPSReward tps) {
                row.addProperty("type", "TPS");
                row.addProperty("amount", tps.getAmount());
            } else if (reward instanceof AttributesReward attributes) {
                row.addProperty("type", "ATTRIBUTES");
                row.addProperty("amount", attributes.getAmount());
            } else {
                continue;
            }
            rewards.add(row);
        }
        json.add("rewards", rewards);
        return json;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> QuestRegistry.replaceAll(this.sagas, this.quests));
        context.get().setPacketHandled(true);
    }
}
