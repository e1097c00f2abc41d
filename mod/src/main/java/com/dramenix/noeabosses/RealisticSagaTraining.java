/*
 * Replaces a quest reward's normal grant with a share of a saga TP milestone when Realistic Story
 * rewards are on. give falls back to the authored reward whenever a check fails. Otherwise it
 * splits the milestone from RealisticFormEconomy among the quest's unlocked rewards by
 * trainingWeight, computes this reward's share in milestoneAmount, and reports the TP actually
 * added.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.rewards.AttributesReward;
import com.dragonminez.common.quest.rewards.TPSReward;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Converts a completed quest's existing reward-table weights into saga-phase Realistic Story milestones. */
public final class RealisticSagaTraining {
    public static void give(QuestReward reward, ServerPlayer player, double difficulty, String questKey) {
        // Outside Realistic Story rewards, or for rewards without training weight, grant the reward as usual.
        if (trainingWeight(reward) <= 0.0 || !RealisticProgression.enabled(player.f_8924_)
                || !(boolean) V1Config.value(V1Config.REALISM_STORY)
                || !(boolean) V1Config.value(V1Config.REALISM_STORY_REWARDS)) {
            reward.giveReward(player, difficulty); return;
        }
        // Missing stats, quest or saga, or a non-positive milestone, falls back to the authored
        // reward.
        var resolved = QuestService.resolveQuest(questKey); var stats = BodySwapService.stats(player);
        int milestone;
        if (stats == null || resolved == null || resolved.saga() == null
                || (milestone = RealisticFormEconomy.missionReward(resolved.saga().getId(), resolved.quest().getId())) <= 0) {
            reward.giveReward(player, difficulty); return;
        }
        // Sum the training weights of every reward unlocked at the player's difficulty for this quest;
        // this reward receives its share of the milestone.
        var realizedDifficulty = stats.getPlayerQuestData().getQuestDifficulty(questKey);
        double weight = resolved.quest().getRewards().stream()
                .filter(candidate -> candidate.isUnlockedFor(realizedDifficulty))
                .mapToDouble(RealisticSagaTraining::trainingWeight).sum();
        // With no weighted unlocked reward there is nothing to divide by, so the authored reward
        // is given.
        if (weight <= 0.0) { reward.giveReward(player, difficulty); return; }
        // In this path giveReward is never called; this share replaces the authored grant.
        double raw = milestoneAmount(trainingWeight(reward), weight, milestone,
                RealisticProgression.formPrice(), RealisticProgression.tpMultiplier(), difficulty);

        // Track TP before granting so the message reports what was actually added.
        double before = stats.getResources().getTrainingPointsExact();
        // AttributesReward also grants its share of attribute points.
        if (reward instanceof AttributesReward attributes)
            stats.getResources().addPendingAttributePoints(stats.attributeRewardPointShare(
                    attributes.scaledAmount(difficulty)));
        stats.getResources().addTrainingPoints(raw, false, false);
        // Report the amount actually granted.
        long awarded = TrainingPointTransactions.observedGain(
                before, stats.getResources().getTrainingPointsExact());
        // Nothing is reported when the observed gain is zero.
        if (awarded > 0)
            player.m_213846_(Component.m_237113_("Realistic story reward: +" + awarded + " TP"));
    }

    static double trainingWeight(QuestReward reward) {
        // TP rewards weigh their TP amount and attribute rewards their point amount; anything
        // else, and any negative amount, weighs 0.
        return Math.max(0, reward instanceof TPSReward tp ? tp.getAmount()
                : reward instanceof AttributesReward attributes ? attributes.getAmount() : 0);
    }

    /**
     * This reward's share of the milestone, rounded to the nearest whole TP and capped just below
     * {@code Integer.MAX_VALUE}.
     */
    static double milestoneAmount(double weight, double total, int milestone, double price,
            double tpMultiplier, double difficulty) {
        // A non-positive tpMultiplier returns 0 instead of dividing by zero; example: weight 40000
        // of total 50000, milestone 1000, price 2, difficulty 1, tpMultiplier 0.5 gives
        // 40000*1000*2/(50000*0.5) = 3200.
        if (weight <= 0.0 || total <= 0.0 || milestone <= 0 || tpMultiplier <= 0.0) return 0.0;
        return Math.max(0.0, Math.min(2_147_483_646d,
                Math.round(weight * milestone * price * difficulty / (total * tpMultiplier))));
    }

    private RealisticSagaTraining() {}
}
