/*
 * Guards the server-side handler body of a skill-update packet. It cancels the handler and
 * explains why when NativeTechniquePreservation says buying that skill is blocked for the player's
 * stats. The check runs before native code spends any points.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NativeTechniquePreservation;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.stats.StatsData;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = UpdateSkillC2S.class, remap = false)
public abstract class NativeTechniquePurchaseGuardMixin {
    @Shadow
    @Final
    private String skillName;

    // =========================================================================
    //  Reject before native points are spent.
    // =========================================================================
    @Inject(method = "lambda$handle$0", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$rejectBeforeAnyCost(ServerPlayer player, StatsData stats, CallbackInfo callback) {
        // The shadowed skillName is lower-cased with Locale.ROOT, so "KiBlast" and "kiblast" are
        // checked as the same name under any server locale. A null name skips the check.
        if (skillName != null && NativeTechniquePreservation.blocksPurchase(stats, skillName.toLowerCase(Locale.ROOT))) {
            NativeTechniquePreservation.explainBlockedChange(player);
            callback.cancel();
        }
    }

}
