// Stand-in for the host mod's quest service: resolves a quest key to its saga and quest, starts, progresses and hands in quests with their rewards, and signs a quest's objectives
package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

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

    /** Why the player may not start the quest now, or null when nothing stands in the way. */
    public static Component describeStartBlocker(ServerPlayer player, StatsData stats, ResolvedQuest resolved, boolean positional) {
        PlayerQuestData data = stats.getPlayerQuestData();
        if (data.isQuestAccepted(resolved.questKey())) return Component.m_237115_("message.dragonminez.quest.already_accepted");
        if (data.isQuestCompleted(resolved.questKey())) return Component.m_237115_("message.dragonminez.quest.already_completed");
        Quest quest = resolved.quest();
        boolean available = resolved.saga() == null ? quest.getPrerequisites() == null || quest.getPrerequisites().isMet(data)
                : QuestAvailabilityChecker.isSagaQuestAvailable(resolved.quest(), resolved.saga(),
                resolved.saga().getQuests().indexOf(resolved.quest()), stats);
        return available ? null : Component.m_237115_("message.dragonminez.quest.locked");
    }

    /** Starts the quest for the player, or tells why not. */
    public static Component startQuest(ServerPlayer player, String key) {
        ResolvedQuest resolved = resolveQuest(key);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (resolved == null || stats == null) return Component.m_237115_("message.dragonminez.quest.unknown");
        Component blocker = describeStartBlocker(player, stats, resolved, false);
        if (blocker != null) return blocker;
        stats.getPlayerQuestData().acceptQuest(key);
        return Component.m_237110_("message.dragonminez.quest.accepted", resolved.quest().getTitle());
    }


    /** Gives the quest's rewards not yet claimed, at the quest's difficulty; true when one was given. */
    public static boolean claimAvailableRewards(ServerPlayer player, Quest quest, String questId, PlayerQuestData data) {
        boolean given = false;
        Set<Integer> claimed = data.getClaimedRewards(questId);
        double difficulty = data.getQuestDifficulty(questId).damageMultiplier();
        for (int index = 0; index < quest.getRewards().size(); index++) {
            QuestReward reward = quest.getRewards().get(index);
            if (claimed.contains(index) || reward.isPlaceholder()) continue;
            reward.giveReward(player, difficulty);
            claimed.add(index);
            given = true;
        }
        return given;
    }

    /** Completes the quest for each participant once its objectives are done; false while some remain. */
    public static boolean finishTurnIn(ServerPlayer player, PlayerQuestData data, ResolvedQuest resolved, String npc,
                                       List<ServerPlayer> participants) {
        Quest quest = resolved.quest();
        for (int index = 0; index < quest.getObjectives().size(); index++) {
            if (data.getObjectiveProgress(resolved.questKey(), index) < quest.getObjectiveRequired(data, resolved.questKey(), index)) return false;
        }
        for (ServerPlayer participant : participants) {
            PlayerQuestData participantData = participant == player ? data
                    : StatsProvider.get(StatsCapability.INSTANCE, participant).map(StatsData::getPlayerQuestData).orElse(null);
            if (participantData == null || !participantData.isQuestAccepted(resolved.questKey())) continue;
            participantData.completeQuest(resolved.questKey());
            claimAvailableRewards(participant, quest, resolved.questKey(), participantData);
            MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(participant, resolved.questKey(), participants));
        }
        return true;
    }


    /** Hands in a quest at its NPC: an accepted one whose objectives are done is completed, and a completed one pays the rewards not yet claimed. */
    public static Component turnInQuest(ServerPlayer player, String key, String npc) {
        ResolvedQuest resolved = resolveQuest(key);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (resolved != null && stats != null && stats.getPlayerQuestData().isQuestCompleted(key)) {
            return claimAvailableRewards(player, resolved.quest(), key, stats.getPlayerQuestData())
                    ? Component.m_237110_("message.dragonminez.quest.completed", resolved.quest().getTitle())
                    : Component.m_237115_("message.dragonminez.quest.already_completed");
        }
        if (resolved == null || stats == null || !stats.getPlayerQuestData().isQuestAccepted(key)) {
            return Component.m_237115_("message.dragonminez.quest.not_accepted");
        }
        return finishTurnIn(player, stats.getPlayerQuestData(), resolved, npc, List.of(player))
                ? Component.m_237110_("message.dragonminez.quest.completed", resolved.quest().getTitle())
                : Component.m_237115_("message.dragonminez.quest.objectives_left");
    }


    public static String objectiveSignature(Quest quest) {
        return quest.getObjectives().stream()
                .map(objective -> objective.getType() + "x" + objective.getRequired()
                        + (objective instanceof KillObjective kill ? "@" + kill.getEntityId() : ""))
                .collect(Collectors.joining(";"));
    }
}
