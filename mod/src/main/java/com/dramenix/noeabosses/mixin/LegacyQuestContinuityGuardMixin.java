/*
 * Gates DMZ's player quest migrations through flags on data that implements
 * QuestMigrationAdmission. Data without the interface always proceeds to DMZ's code. Admitted data
 * runs native migration only when allowed, and skips reward-claim normalization once its claims
 * are reconciled.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.QuestMigrationAdmission;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestDataMigrations;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = QuestDataMigrations.class, remap = false)
public abstract class LegacyQuestContinuityGuardMixin {

    /**
     * When not allowed, run returns false without executing its body.
     */
    @Inject(method = "run", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$requireSourceProvenance(ServerPlayer player, PlayerQuestData data,
                                                     CallbackInfoReturnable<Boolean> callback) {
        if (!(data instanceof QuestMigrationAdmission admission)
                || admission.noea$allowNativeQuestMigration()) return;
        // Skip DMZ's own migration for data that is not admitted to it.
        callback.setReturnValue(false);
    }

    @Inject(method = "normalizeRewardClaims", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$keepReconciledRewardPositions(PlayerQuestData data,
                                                           CallbackInfoReturnable<Boolean> callback) {
        // Once claims are reconciled, false is returned and normalizeRewardClaims does not run,
        // which keeps the reconciled claim positions.
        if (!(data instanceof QuestMigrationAdmission admission)
                || !admission.noea$hasReconciledRewardClaims()) return;
        // Reward claims already reconciled are not normalized again.
        callback.setReturnValue(false);
    }
}
