/*
 * Intercepts reward payouts in QuestService.claimAvailableRewards and passes each one, with its
 * quest id, to RealisticSagaTraining.give.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.RealisticSagaTraining;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.QuestService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Hands claimed quest rewards to RealisticSagaTraining instead of giving them directly.
 */
@Mixin(value = QuestService.class, remap = false)
public abstract class RealisticSagaRewardMixin {

	/**
	 * With no ordinal, every giveReward call in the method is redirected. The handler gets the
	 * reward, player and difficulty, then claimAvailableRewards' own arguments, and only questId
	 * is passed on. Whether anything is granted depends on give.
	 */
	@Redirect(method = "claimAvailableRewards",
			at = @At(value = "INVOKE",
					target = "Lcom/dragonminez/common/quest/QuestReward;giveReward(Lnet/minecraft/server/level/ServerPlayer;D)V"),
			remap = false)
	private static void noea$trainingBudget(QuestReward reward, ServerPlayer player,
											double difficulty, ServerPlayer owner,
											Quest quest, String questId, PlayerQuestData data) {
		RealisticSagaTraining.give(reward, player, difficulty, questId);
	}
}
