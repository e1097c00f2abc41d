/*
 * Wraps FusionLogic.executeMetamoru for arm band fusions. At the head, ArmBandFusionBridge.prepare
 * receives both players and their stats. While ignoresPowerGap reports true, the threshold read
 * inside the method becomes 1.0 and the fusion skill reads become at least the maximum level. At
 * each return, restoreOriginalRaces runs for the partner. The redirects read bridge state, so
 * prepare has to run before them.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.ArmBandFusionBridge;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.server.util.FusionLogic;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes arm band fusions an exception to DMZ's normal Dance power gap.
 */
@Mixin(value = FusionLogic.class, remap = false)
public abstract class ArmBandMetamoruMixin {

    @Inject(method = "executeMetamoru", at = @At("HEAD"), remap = false)
    private static void noeabosses$prepareCrossRaceBand(
            ServerPlayer controller,
            ServerPlayer partner,
            StatsData controllerStats,
            StatsData partnerStats,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // Runs before the body, so that every redirect below sees the bridge state for this
        // fusion.
        ArmBandFusionBridge.prepare(controller, partner, controllerStats, partnerStats);
    }

    @Redirect(
            method = "executeMetamoru",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/config/GeneralServerConfig$GameplayConfig;getMetamoruFusionThreshold()Ljava/lang/Double;"
            ),
            remap = false
    )
    private static Double noeabosses$ignoreDancePowerGapForArmBands(GeneralServerConfig.GameplayConfig gameplay) {
        // When the power gap is ignored, the configured threshold is replaced with 1.0; otherwise
        // the config value passes through unchanged.
        return ArmBandFusionBridge.ignoresPowerGap() ? 1.0D : gameplay.getMetamoruFusionThreshold();
    }

    @Redirect(
            method = "executeMetamoru",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/skills/Skills;getSkillLevel(Ljava/lang/String;)I"
            ),
            remap = false
    )
    private static int noeabosses$bandDurationLevel(Skills skills, String skill) {
        // Example: a fusion level of 2 with a maximum of 5 reads as 5, and a maximum of 0 reads as
        // 1. Other skills are unaffected.
        return ArmBandFusionBridge.ignoresPowerGap() && "fusion".equals(skill)
                ? Math.max(1, skills.getMaxSkillLevel(skill))
                : skills.getSkillLevel(skill);
    }

    @Redirect(
            method = "executeMetamoru",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/skills/Skills;getMaxSkillLevel(Ljava/lang/String;)I"
            ),
            remap = false
    )
    private static int noeabosses$bandDurationMaximum(Skills skills, String skill) {
        int max = skills.getMaxSkillLevel(skill);
        // Applies the same clamp as the level redirect, so for arm bands the fusion level and the
        // maximum always read equal.
        return ArmBandFusionBridge.ignoresPowerGap() && "fusion".equals(skill) ? Math.max(1, max) : max;
    }

    @Inject(method = "executeMetamoru", at = @At("RETURN"), remap = false)
    private static void noeabosses$restoreCrossRaceBand(
            ServerPlayer controller,
            ServerPlayer partner,
            StatsData controllerStats,
            StatsData partnerStats,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // A RETURN injection runs before each return statement, so the partner's original race is
        // restored whichever path the fusion took.
        ArmBandFusionBridge.restoreOriginalRaces(partner);
    }
}
