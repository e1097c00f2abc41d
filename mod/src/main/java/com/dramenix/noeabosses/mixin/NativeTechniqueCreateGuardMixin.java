/*
 * Guards the server-side handler body of a technique-creation packet and rejects it before native
 * code acts on the player's stats. It builds the technique ID from the player and the shadowed
 * name. It then asks NativeTechniquePreservation whether creation is blocked outright, or whether
 * that ID would replace a retained KI technique.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NativeTechniquePreservation;
import com.dragonminez.common.network.C2S.CreateTechniqueC2S;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.TechniqueData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CreateTechniqueC2S.class, remap = false)
public abstract class NativeTechniqueCreateGuardMixin {
    @Shadow
    @Final
    private String name;

    // =========================================================================
    //  Reject before native can consume the creation or replace a retained ID.
    // =========================================================================
    @Inject(method = "lambda$handle$0", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void noea$rejectBeforeAnyCost(ServerPlayer player, StatsData stats, CallbackInfo callback) {
        // A null or blank name falls back to "New Skill"; otherwise the trimmed name is used, so "
        // Beam " becomes "Beam".
        String variant = name == null || name.trim().isEmpty() ? "New Skill" : name.trim();
        // Names longer than 64 characters keep only their first 64, so a 70-character name loses
        // its last 6.
        if (variant.length() > 64) {
            variant = variant.substring(0, 64);
        }
        String targetId = TechniqueData.generateId(player.m_7755_().getString(), variant);
        if (NativeTechniquePreservation.blocksCreation(stats)
                || NativeTechniquePreservation.blocksReplacement(stats, targetId, "KI")) {
            NativeTechniquePreservation.explainBlockedChange(player);
            // Cancelling at the head means the native lambda body never runs, so nothing is
            // consumed.
            callback.cancel();
        }
    }

}
