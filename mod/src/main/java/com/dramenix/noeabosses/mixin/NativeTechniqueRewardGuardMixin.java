/*
 * Makes a native ki technique reward report that it cannot be granted when its template would
 * replace a technique retained by NativeTechniquePreservation. The player's stats come from
 * SensePowerResolver. The answer is set before native canGrant runs, so no claim is recorded for a
 * refused reward.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NativeTechniquePreservation;
import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.common.quest.rewards.KiTechniqueReward;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.KiAttackData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = KiTechniqueReward.class, remap = false)
public abstract class NativeTechniqueRewardGuardMixin {
    // =========================================================================
    //  Check before DragonMinez records a claimed receipt.
    // =========================================================================
    @Inject(method = "canGrant", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$rejectBeforeClaimedReceipt(ServerPlayer player, CallbackInfoReturnable<Boolean> callback) {
        StatsData stats = SensePowerResolver.stats(player);
        KiAttackData reward = ((KiTechniqueReward) (Object) this).getTemplate();
        // If the player has no stats or the reward has no template, native canGrant decides as
        // usual.
        if (stats != null && reward != null && NativeTechniquePreservation.blocksReplacement(stats, reward)) {
            callback.setReturnValue(false);
        }
    }

}
