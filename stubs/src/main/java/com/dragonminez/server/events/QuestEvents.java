// Stand-in for the host mod's quest events: its default saga quests are installed in the world where absent and the quests load at server start, a joining player's quest data is brought up to date, a player's kill counts toward the accepted quests whose kill objective names the victim's type, and a quest whose objectives are all done is completed; the player's client is sent its quest progress
package com.dragonminez.server.events;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestDataMigrations;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class QuestEvents {
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        installDefaultSagas(event.getServer().m_129843_(LevelResource.f_78182_).resolve("dragonminez"));
        QuestRegistry.loadAll(event.getServer());
    }

    /** Writes the bundled saga quests (data/dragonminez/quests/sagas.json) where absent: sagas/<saga>.json and quests/saga_<name>/<number>.json. */
    private static void installDefaultSagas(Path root) {
        try (Reader reader = new InputStreamReader(QuestEvents.class.getResourceAsStream("/data/dragonminez/quests/sagas.json"), StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject saga = element.getAsJsonObject();
                String id = saga.get("id").getAsString();
                for (JsonElement quest : saga.remove("quests").getAsJsonArray()) {
                    write(root.resolve("quests/saga_" + id.substring(0, id.length() - "_saga".length()) + "/" + quest.getAsJsonObject().get("id").getAsString() + ".json"), quest);
                }
                write(root.resolve("sagas/" + id + ".json"), saga);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private static void write(Path file, JsonElement json) throws IOException {
        if (Files.exists(file)) return;
        Files.createDirectories(file.getParent());
        Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
    }

    /** A player's quest data, loaded with their stats, is brought up to date as they join. */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> QuestDataMigrations.run(player, stats.getPlayerQuestData()));
        }
    }

    /** A player's kill counts toward their accepted quests. */
    @SubscribeEvent
    public static void onEntityKill(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getSource().m_7639_() instanceof ServerPlayer player) || player == event.getEntity()) return;
        creditQuestKill(player, event.getEntity());
    }

    public static void creditQuestKill(ServerPlayer player, LivingEntity victim) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            PlayerQuestData data = stats.getPlayerQuestData();
            List<ServerPlayer> party = PartyManager.getAllPartyMembers(player);
            for (String key : List.copyOf(data.getAcceptedQuestIds())) {
                Quest quest = QuestRegistry.getQuest(key);
                if (quest != null) processKillObjectives(player, data, key, quest, victim, party);
            }
        });
    }

    /** The kill counts toward each kill objective of the quest naming the enemy's type; a quest whose objectives are all done is completed. */
    private static void processKillObjectives(ServerPlayer player, PlayerQuestData progress, String questKey, Quest quest,
                                              LivingEntity enemy, List<ServerPlayer> party) {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(enemy.m_6095_());
        if (type == null || progress.isQuestCompleted(questKey)) return;
        boolean done = true;
        boolean counted = false;
        for (int index = 0; index < quest.getObjectives().size(); index++) {
            QuestObjective objective = quest.getObjectives().get(index);
            int required = quest.getObjectiveRequired(progress, questKey, index);
            if (objective instanceof KillObjective kill && type.toString().equals(kill.getEntityId())
                    && progress.getObjectiveProgress(questKey, index) < required) {
                progress.setObjectiveProgress(questKey, index, progress.getObjectiveProgress(questKey, index) + 1);
                counted = true;
            }
            done &= progress.getObjectiveProgress(questKey, index) >= required;
        }
        if (done) {
            progress.completeQuest(questKey);
            MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(player, questKey, party));
        }
        // The player's client follows its quest progress.
        if (counted) NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }
}
