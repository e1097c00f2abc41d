package com.dramenix.noeabosses;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Gives a quest reward, rescaling TP rewards when realistic progression, story realism and story
 * rewards are all on and the quest maps to a positive milestone in RealisticFormEconomy; every
 * other case is passed through with the original difficulty.
 */
public final class RealisticSagaTraining {
    public static void give(QuestReward reward, ServerPlayer player, double difficulty, String questKey) {
        if (reward instanceof TPSReward tp && RealisticProgression.enabled(player.f_8924_)
                && V1Config.value(V1Config.REALISM_STORY)
                && V1Config.value(V1Config.REALISM_STORY_REWARDS)) {
            QuestService.ResolvedQuest resolved = QuestService.resolveQuest(questKey);
            StatsData stats = BodySwapService.stats(player);
            if (stats != null && resolved != null && resolved.saga() != null) {
                int milestone = RealisticFormEconomy.missionReward(resolved.saga().getId(), resolved.quest().getId());
                if (milestone > 0 && tp.getAmount() > 0) {
                    // Weight sums the amounts of this quest's TPS rewards unlocked for the
                    // player's difficulty, with negative amounts counted as zero.
                    double weight = resolved.quest().getRewards().stream()
                            .filter(r -> r instanceof TPSReward
                                    && r.isUnlockedFor(stats.getPlayerQuestData().getDifficulty()))
                            .mapToDouble(r -> Math.max(0, ((TPSReward) r).getAmount())).sum();
                    if (weight > 0) {
                        // The quest's unlocked TPS rewards together pay milestone times formPrice,
                        // after the TP multiplier: milestone 100, formPrice 2, weight 400 and
                        // multiplier 1 give factor 0.5.
                        double factor = milestone * RealisticProgression.formPrice()
                                / (weight * RealisticProgression.tpMultiplier());
                        // Caps the scale so the reward amount times the scale stays at most
                        // 2147483646.
                        double scaled = Math.min(difficulty * factor, 2147483646.0 / tp.getAmount());
                        float before = stats.getResources().getTrainingPoints();
                        reward.giveReward(player, scaled);
                        // The message reports the measured change in training points, not the
                        // computed amount, and is skipped when that change is not positive.
                        long awarded = Math.round((double) stats.getResources().getTrainingPoints() - before);
                        if (awarded > 0)
                            player.m_213846_(Component.m_237113_("Realistic story reward: +" + awarded + " TP"));
                        // Returning here keeps the fallback below from giving the reward a second
                        // time.
                        return;
                    }
                }
            }
        }
        reward.giveReward(player, difficulty);
    }

    private RealisticSagaTraining() {}
}
