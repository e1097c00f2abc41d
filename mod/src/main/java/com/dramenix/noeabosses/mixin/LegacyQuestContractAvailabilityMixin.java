/*
 * Overrides DMZ quest availability for legacy contracts. Quests prefixed noea_legacy213_ are
 * available only to players who own and have accepted them. For other quests, LegacyQuestContracts
 * can block availability by plain id or by saga key.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.LegacyQuestContracts;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = QuestAvailabilityChecker.class, remap = false)
public abstract class LegacyQuestContractAvailabilityMixin {

    @Inject(method = "isAvailable", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$hideUnownedContracts(Quest quest, StatsData stats, CallbackInfoReturnable<Boolean> callback) {
        String id = quest.getEffectiveId();
        // For prefixed quests the answer is decided outright, so DMZ's own rules never run, and
        // null stats make the quest unavailable.
        if (id.startsWith("noea_legacy213_")) {
            callback.setReturnValue(stats != null
                    && LegacyQuestContracts.owns(stats.getPlayerQuestData(), id)
                    && stats.getPlayerQuestData().isQuestAccepted(id));
        } else if (stats != null && LegacyQuestContracts.blocksNewAcceptance(stats.getPlayerQuestData(), id)) {
            // Only a block is imposed here: an unblocked quest, or null stats, falls through to
            // DMZ's check.
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "isSagaQuestAvailable", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$finishOldSagaContractFirst(Quest quest, Saga saga, int index,
                                                        StatsData stats, CallbackInfoReturnable<Boolean> callback) {
        // Saga quests are keyed as saga id, a colon, then quest id, so saga a with quest 3 gives
        // a:3. The index is not used.
        if (stats != null && LegacyQuestContracts.blocksNewAcceptance(stats.getPlayerQuestData(),
                saga.getId() + ":" + quest.getId())) {
            callback.setReturnValue(false);
        }
    }
}
