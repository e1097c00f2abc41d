// Stand-in for the host mod's quest events: quests load at server start, a joining player's quest data is brought up to date, a kill counts toward the accepted quests whose kill objective names the victim's type, and a quest whose objectives are all done is completed
package com.dragonminez.server.events;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestDataMigrations;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class QuestEvents {
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        QuestRegistry.loadAll(event.getServer());
    }

    /** A player's quest data, loaded with their stats, is brought up to date as they join. */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> QuestDataMigrations.run(player, stats.getPlayerQuestData()));
        }
    }

    public static void creditQuestKill(ServerPlayer player, LivingEntity victim) {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        if (type == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            PlayerQuestData data = stats.getPlayerQuestData();
            for (String key : List.copyOf(data.getAcceptedQuestIds())) {
                Quest quest = QuestRegistry.getQuest(key);
                if (quest == null) continue;
                boolean done = true;
                for (int index = 0; index < quest.getObjectives().size(); index++) {
                    QuestObjective objective = quest.getObjectives().get(index);
                    if (objective instanceof KillObjective kill && type.toString().equals(kill.getEntityId())
                            && data.getObjectiveProgress(key, index) < kill.getRequired()) {
                        data.setObjectiveProgress(key, index, data.getObjectiveProgress(key, index) + 1);
                    }
                    done &= data.getObjectiveProgress(key, index) >= objective.getRequired();
                }
                if (done) {
                    data.completeQuest(key);
                    MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(player, key, List.of(player)));
                }
            }
        });
    }
}
